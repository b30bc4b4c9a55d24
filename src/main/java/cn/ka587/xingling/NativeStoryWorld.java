package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeStoryWorld {
    static final String API = "/api/story-worlds";
    static final int MAX_FILE_BYTES = 950_000;
    static final int DOCUMENT_REQUEST = 23_345;
    private static final String ART_STYLE = "story_art_style";
    private static final String DEFAULT_NPC_VOICE = "使用默认音色";
    /**
     * These are parallel arrays: ART_IDS[i] is labelled by ART_LABELS[i], so reorder both
     * together.
     */
    private static final String[] ART_IDS = {"original", "cg", "guoman", "2d"};
    private static final String[] ART_LABELS = {"人设原图", "3D CG", "3D 国漫", "2D"};
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs file jobs one at a time, in the order they were submitted.
     */
    private static final ExecutorService FILES = Executors.newSingleThreadExecutor();
    private static final PathInterpolator EASE = new PathInterpolator(0.2F, 0.76F, 0.28F, 1.0F);
    private static final WeakHashMap<Activity, Result> DOCUMENTS = new WeakHashMap<>();
    private static final WeakHashMap<View, WeakReference<ChatHost>> CHAT_HOSTS = new WeakHashMap<>();
    private static final WeakHashMap<EditText, WeakReference<ChatHost>> CHAT_INPUTS = new WeakHashMap<>();
    private static final WeakHashMap<Object, WeakReference<ChatHost>> CHAT_SCREENS = new WeakHashMap<>();
    private static final WeakHashMap<Object, AttachmentRequest> ATTACHMENT_REQUESTS = new WeakHashMap<>();

    private static final class AttachmentRequest {
        final WeakReference<Object> screen;
        final int epoch;

        AttachmentRequest(Object screen, int epoch) {
            this.screen = new WeakReference<>(screen);
            this.epoch = epoch;
        }
    }

    private static final class RoleWorldbookClose implements Runnable {
        private final Screen screen;

        RoleWorldbookClose(Screen screen) { this.screen = screen; }

        @Override public void run() { screen.close(); }
    }

    private static final class RoleWorldbookClick implements Runnable {
        private final Context context;
        private final NativeApiClient api;
        private final String persona;
        private final Dialog tools;

        RoleWorldbookClick(Context context, NativeApiClient api, String persona, Dialog tools) {
            this.context = context;
            this.api = api;
            this.persona = persona;
            this.tools = tools;
        }

        @Override
        public void run() {
            // The tools dialog may be null.
            if (tools != null) {
                tools.dismiss();
            }
            openSavedRole(context, api, persona);
        }
    }

    static void openSavedRole(Context c, NativeApiClient api, String persona) {
        Screen s = screen(c, api);
        if (s == null) return;
        if (persona != null && !persona.trim().isEmpty()) {
            // This flag is set before openStandalone so the screen opens in resume-only mode.
            s.roleResumeOnly = true;
            s.openStandalone(persona, "", new RoleWorldbookClose(s));
        } else {
            s.library();
        }
    }
    static void addPersonaEntry(LinearLayout host, NativeApiClient api, String persona) {
        if (api == null || persona == null || persona.trim().isEmpty()) return;
        Context c = host.getContext();
        Button entry = button(c, new Palette(), "世界书", false,
                new RoleWorldbookClick(c, api, persona, null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(c, 12), 0, dp(c, 12), dp(c, 12));
        host.addView(entry, lp);
    }
    static View chatTile(Context c, NativeApiClient api, String persona, Dialog d) {
        Button tile = button(c, new Palette(), "世界书", false,
                new RoleWorldbookClick(c, api, persona, d));
        tile.setMinHeight(dp(c, 64));
        return tile;
    }
    private static final class Result {
        final WeakReference<Screen> screen;
        final int stamp;
        final BiConsumer<Screen, Uri> receiver;

        Result(Screen screen, BiConsumer<Screen, Uri> receiver) {
            this.screen = new WeakReference<>(screen);
            stamp = screen.stamp;
            this.receiver = receiver;
        }

        void accept(Screen screen, Uri uri) {
            receiver.accept(screen, uri);
        }
    }
    private static boolean revised(JSONObject book) {
        // Only bundled, non-archived books past version 1 count as revised.
        return "bundled".equals(book.optString("source")) && !book.optBoolean("archived") && book.optInt("version") > 1;
    }
    private static String editionLabel(JSONObject book) {
        // Archived takes precedence. For example, a bundled, unarchived version 3 gives "修订版 ·
        // v3".
        return (book.optBoolean("archived") ? "旧版" : revised(book) ? "修订版" : "初版") + " · v" + book.optInt("version");
    }
    private static boolean sameEdition(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optString("id").equals(right.optString("id"))
                && left.optInt("version") == right.optInt("version");
    }
    private static String storyPosition(JSONObject format, JSONObject progress) {
        int chapter = progress.optInt("chapter");
        // A positive chapter always wins. The ending label applies only to the novel-v1 format,
        // and otherwise revision 0 shows as act 1.
        if (chapter > 0) return "第 " + chapter + " 章";
        if (format != null && "novel-v1".equals(format.optString("format")) && progress.optBoolean("ending")) return "结局";
        return "第 " + (progress.optInt("revision") + 1) + " 幕";
    }
    static void open(Context c, NativeApiClient api) { Screen s = screen(c, api); if (s != null) s.library(); }
    static void openCatalog(Context c, NativeApiClient api, boolean showCreate) {
        Screen s = screen(c, api); if (s != null) WorldbookShelves.begin(s, showCreate);
    }
    static void openChatHistory(Context c, NativeApiClient api) {
        Screen s = screen(c, api); if (s != null) s.chatHistory(1, s::close);
    }
    static boolean recentChatId(String persona, String chat) {
        // Persona ids are lowercase alphanumerics, '_' or '-', start with a letter or digit, and
        // are at most 64 chars. Chat ids are exactly 32 lowercase hex digits.
        return persona.matches("[a-z0-9][a-z0-9_-]{0,63}") && chat.matches("[0-9a-f]{32}");
    }
    static void resumeRecentChat(Context c, NativeApiClient api, String persona, String chat, Runnable b) {
        if (!recentChatId(persona, chat)) return;
        // The screen closes before the callback runs.
        Screen s = screen(c, api); if (s != null) s.openStandalone(persona, chat, () -> { s.close(); b.run(); });
    }
    static boolean openPrivateAuthor(Context c, NativeApiClient api, JSONObject story, JSONArray resources,
            String privateWorldId, int privateRevision, long privateSessionVersion, Consumer<JSONObject> b) {
        if (story == null || !"chapters-v1".equals(story.optString("format")) || story.optJSONObject("story") == null ||
                privateWorldId == null || !privateWorldId.matches("[a-z0-9][a-z0-9_-]{0,63}") ||
                privateRevision < 1 || privateSessionVersion <= 0) return false;
        final JSONObject immutableStory;
        // Round-tripping through a string gives the author view its own tree, so its edits never
        // reach the caller's object.
        try { immutableStory = new JSONObject(story.toString()); }
        catch (JSONException e) { return false; }
        Screen s = screen(c, api); if (s == null) return false;
        JSONObject authoredResources = new JSONObject();
        if (resources != null) {
            for (int i = 0; i < resources.length(); i++) {
                JSONObject resource = resources.optJSONObject(i);
                // Resources are keyed by id, so a later duplicate id replaces an earlier one. A
                // resource without an id lands under the empty key.
                if (resource != null) put(authoredResources, resource.optString("id"), resource);
            }
        }
        new NativeStoryWorldAuthor(s, s::close, immutableStory, authoredResources,
                "/api/story-worlds/private-library/" + Uri.encode(privateWorldId) + "/" + privateRevision,
                privateSessionVersion, b).show();
        return true;
    }

    static Screen screen(Context c, NativeApiClient api) {
        Activity activity = activity(c);
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || api == null) return null;
        return new Screen(activity, api);
    }
    private static Activity activity(Context context) {
        // The unwrap stops after 8 wrappers, and also when a wrapper returns itself as its base,
        // so a cyclic chain cannot loop forever.
        for (int i = 0; i < 8 && context != null; i++) {
            if (context instanceof Activity) return (Activity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) return null;
            context = next;
        }
        return null;
    }

    static void attachChat(NativeChatView.Screen chat, View anchor, ScrollView scroll, EditText input,
            NativeApiClient api, String persona, TextView title) {
        // This relies on a fixed layout: the scroll view sits in a LinearLayout directly after a
        // row of at least three children whose second child is a TextView. Any other shape returns
        // without attaching.
        if (!(scroll.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) scroll.getParent();
        int stageIndex = parent.indexOfChild(scroll);
        if (stageIndex < 1 || !(parent.getChildAt(stageIndex - 1) instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) parent.getChildAt(stageIndex - 1);
        if (row.getChildCount() < 3 || !(row.getChildAt(1) instanceof TextView)) return;
        // Walk up from the input to the direct child of the parent column that holds it.
        View compose = input; while (compose.getParent() != parent) {
            // If the walk reaches a non-View parent before the column, the input is not inside it
            // and attaching is skipped.
            if (!(compose.getParent() instanceof View)) return; compose = (View) compose.getParent();
        }
        Activity activity = activity(anchor.getContext());
        if (activity == null || api == null || persona == null || persona.isEmpty()) return;
        ChatHost host = new ChatHost(activity, api, persona, parent, row, anchor, scroll, compose, chat, input, title);
        WeakReference<ChatHost> reference = new WeakReference<>(host);
        // All three maps share one weak reference, so the host is reachable from the anchor, the
        // input or the chat screen. The maps never keep it alive on their own.
        CHAT_HOSTS.put(anchor, reference); CHAT_INPUTS.put(input, reference); CHAT_SCREENS.put(chat, reference);
    }
    private static ChatHost chatHost(View anchor) {
        WeakReference<ChatHost> reference = CHAT_HOSTS.get(anchor); return reference == null ? null : reference.get();
    }
    static boolean chatIsStory(View anchor) { ChatHost chat = chatHost(anchor); return chat != null && chat.story != null; }
    private static ChatHost inputHost(EditText input) {
        WeakReference<ChatHost> reference = CHAT_INPUTS.get(input); return reference == null ? null : reference.get();
    }
    static boolean storyOwnsInput(EditText input) { ChatHost host = inputHost(input); return host != null && host.story != null; }
    static int captureInputEpoch(EditText input) { ChatHost host = inputHost(input); return host == null ? -1 : host.modeEpoch; }
    /**
     * Voice input is accepted only if the field is still on screen, story mode does not own it,
     * and the epoch matches the one captured earlier. A missing host gives -1 on both sides, so
     * those two still match.
     */
    static boolean acceptOrdinaryVoice(EditText input, int epoch) {
        return input.isAttachedToWindow() && !storyOwnsInput(input) && captureInputEpoch(input) == epoch;
    }
    private static ChatHost screenHost(Object screen) {
        WeakReference<ChatHost> reference = CHAT_SCREENS.get(screen); return reference == null ? null : reference.get();
    }
    /**
     * Refuses while the host is in story mode or unavailable. A screen with no host is recorded
     * with epoch -1, so it can only be matched later if it still has no host.
     */
    static boolean rememberOrdinaryAttachment(Object request, Object screen) {
        ChatHost chat = screenHost(screen);
        if (screen == null || (chat != null && (chat.story != null || !chat.available()))) return false;
        ATTACHMENT_REQUESTS.put(request, new AttachmentRequest(screen, chat == null ? -1 : chat.modeEpoch)); return true;
    }
    static boolean consumeOrdinaryAttachment(Object request, Object screen) {
        // The entry is removed before any check, so each request is consumed at most once, even
        // when it fails.
        AttachmentRequest remembered = ATTACHMENT_REQUESTS.remove(request);
        if (remembered == null || screen == null || remembered.screen.get() != screen) return false;
        ChatHost chat = screenHost(screen);
        // The host must still be in the same mode epoch it had when the request was remembered.
        // Any mode switch in between invalidates the attachment.
        return chat == null ? remembered.epoch == -1 : chat.story == null && chat.available() && chat.modeEpoch == remembered.epoch;
    }
    static boolean suspendOrdinaryAttachmentRender(Object request) {
        ChatHost chat = screenHost(request); return chat != null && chat.story != null;
    }
    static void discardChatCamera(Context c, Uri uri) {
        // Only content URIs under this app's own ".files" authority are deleted. A failed delete
        // is ignored.
        if (uri == null || !"content".equals(uri.getScheme())
                || !(c.getPackageName() + ".files").equals(uri.getAuthority())) return;
        try { c.getContentResolver().delete(uri, null, null); } catch (RuntimeException ignored) {}
    }
    static boolean sendFromChat(View anchor) {
        ChatHost chat = chatHost(anchor); if (chat == null || chat.story == null) return false;
        chat.story.sendChatText(chat.input); return true;
    }
    static boolean openStoryTools(View anchor) {
        ChatHost chat = chatHost(anchor); if (chat == null || chat.story == null) return false;
        chat.showStoryMenu(); return true;
    }
    static void detachChat(View anchor) {
        // The anchor entry is removed even when the host has already been collected, so no stale
        // key remains.
        ChatHost chat = chatHost(anchor); CHAT_HOSTS.remove(anchor);
        if (chat == null) return;
        CHAT_INPUTS.remove(chat.input); CHAT_SCREENS.remove(chat.chat); chat.leaveChat();
    }
    static View chatTile(Context c, NativeApiClient api, String persona, Dialog d, View anchor) {
        return chatTile(c, api, persona, d);
    }
    public static void onDocumentResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DOCUMENT_REQUEST) return;
        // The pending result is removed first, so a later duplicate callback finds nothing. The
        // stamp check drops results meant for a screen state that has since moved on.
        Result result = DOCUMENTS.remove(activity);
        Screen s = result == null ? null : result.screen.get();
        if (s == null || !s.current(result.stamp)) return;
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return;
        // Only content URIs are passed on. Any other scheme gets an error instead of being read.
        if (!"content".equals(uri.getScheme())) {
            s.error("只能导入通过系统文件选择器选定的文档");
            return;
        }
        result.accept(s, uri);
    }
    private static boolean canAnimate() { return ValueAnimator.areAnimatorsEnabled(); }
    static LinearLayout column(Context c) { LinearLayout v = new LinearLayout(c); v.setOrientation(LinearLayout.VERTICAL); return v; }
    static LinearLayout row(Context c) { LinearLayout v = new LinearLayout(c); v.setOrientation(LinearLayout.HORIZONTAL); return v; }
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static void padding(View v, Context c, int left, int top, int right, int bottom) {
        v.setPadding(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom));
    }
    static TextView text(Context c, String value, int sp, int color, boolean bold) {
        TextView v = new TextView(c); v.setText(value); v.setTextSize(sp); v.setTextColor(color); if (bold) v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return v;
    }
    static EditText edit(Context c, Palette p, String hint, int max, boolean multiline) {
        EditText e = new EditText(c); e.setTextColor(p.text); e.setHintTextColor(p.muted); e.setHint(hint); e.setTextSize(15);
        e.setBackgroundTintList(null); e.setBackground(shape(p.panel, p.edge, dp(c, 13))); padding(e, c, 13, 9, 13, 9); e.setMinHeight(dp(c, 47));
        e.setSingleLine(!multiline); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        if (multiline) { e.setGravity(Gravity.TOP | Gravity.LEFT); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); }
        return e;
    }
    static GradientDrawable glassSurface(Palette p, Context c, boolean selected, int radius) {
        int base = selected ? p.glass : p.panel;
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                withAlpha(mix(base, Color.WHITE, p.light ? .25f : .10f), selected ? 239 : 248),
                withAlpha(base, selected ? 221 : 247), withAlpha(mix(base, p.bg, .16f), 243)});
        fill.setCornerRadius(dp(c, radius));
        // The stroke is at least one pixel even on low-density screens.
        fill.setStroke(Math.max(1, dp(c, 1)), mix(p.edge, selected ? p.primary : Color.WHITE, selected ? .24f : .09f)); return fill;
    }
    private static GradientDrawable shape(int color, int stroke, int radius) {
        // A stroke of 0 means no border, which is how a transparent ripple skips its edge.
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(radius); if (stroke != 0) d.setStroke(1, stroke); return d;
    }
    static RippleDrawable ripple(Palette p, int color, int radius) {
        // The white mask limits the ripple to the rounded shape.
        return new RippleDrawable(ColorStateList.valueOf(withAlpha(p.primary, 37)), shape(color, color == Color.TRANSPARENT ? 0 : p.edge, radius), shape(Color.WHITE, 0, radius));
    }
    /**
     * The alpha byte is replaced, because & binds tighter than |. For example, 0x80FF0000 with
     * alpha 255 gives 0xFFFF0000.
     */
    private static int withAlpha(int color, int alpha) { return color & 0xffffff | alpha << 24; }
    private static int solid(int color, int base) {
        // This composites a translucent color over the base. Alpha 0 returns the base, and alpha
        // 128 gives a mix of about 50%.
        return Color.alpha(color) <= 0 ? base : mix(base, withAlpha(color, 255), Color.alpha(color) / 255f);
    }
    private static int mix(int a, int b, float t) {
        // t=0 gives a and t=1 gives b. The result is always opaque, and any alpha from the inputs
        // is dropped.
        float i = 1f - t; return Color.rgb(Math.round(Color.red(a) * i + Color.red(b) * t), Math.round(Color.green(a) * i + Color.green(b) * t),
                Math.round(Color.blue(a) * i + Color.blue(b) * t));
    }
    // sRGB channel linearization for relative luminance.
    private static double channel(int value) {
        double s = value / 255.0; return s <= .04045 ? s / 12.92 : Math.pow((s + .055) / 1.055, 2.4);
    }
    private static double luma(int c) { return .2126 * channel(Color.red(c)) + .7152 * channel(Color.green(c)) + .0722 * channel(Color.blue(c)); }
    // Blends the color toward black or white until it reaches a 4.5:1 contrast ratio against the background.
    private static int readable(int color, int background) {
        // This is the contrast ratio (lighter+0.05)/(darker+0.05), where 4.5 is the target.
        double bg = luma(background), contrast = (Math.max(bg, luma(color)) + .05) / (Math.min(bg, luma(color)) + .05);
        // Above a luminance of 0.179, black contrasts more than white. The loop then blends in 5%
        // steps and falls back to the pure anchor.
        if (contrast >= 4.5) return color; int anchor = bg > .179 ? Color.BLACK : Color.WHITE;
        for (int i = 1; i <= 20; i++) {
            int candidate = mix(color, anchor, i / 20f); double value = luma(candidate);
            if ((Math.max(bg, value) + .05) / (Math.min(bg, value) + .05) >= 4.5) return candidate;
        }
        return anchor;
    }
    /**
     * Arguments alternate between a String key and a value. An odd count or a non-String key
     * throws.
     */
    static JSONObject json(Object... pairs) { JSONObject o = new JSONObject(); for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]); return o; }
    /**
     * A rejected value, such as a NaN number, is rethrown unchecked with the key as its message.
     */
    static void put(JSONObject target, String key, Object value) { try { target.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(key, e); } }
    static JSONArray array(JSONObject parent, String key) { JSONArray value = parent.optJSONArray(key); return value == null ? new JSONArray() : value; }
    static Button button(Context c, Palette p, String label, boolean highlighted, Runnable click) {
        Button b = new Button(c); b.setAllCaps(false); b.setText(label); b.setTextSize(13); b.setGravity(Gravity.CENTER);
        // The TextView and View minimums are both set, so the 48dp touch size holds whichever one
        // the layout honours.
        b.setMinHeight(dp(c, 48)); b.setMinimumHeight(dp(c, 48)); b.setMinWidth(dp(c, 48)); b.setMinimumWidth(dp(c, 48));
        b.setFocusable(true); buttonSkin(b, p, highlighted); padding(b, c, 12, 4, 12, 4);
        if (click != null) b.setOnClickListener(view -> click.run());
        return b;
    }

    static final class PanelDialog extends Dialog {
        final Screen s;
        PanelDialog(Screen screen) { super(screen.a, screen.p.light ? android.R.style.Theme_Material_Light_NoActionBar : android.R.style.Theme_Material_NoActionBar); s = screen; }

        @Override
        public void onBackPressed() {
            // A screen-level back handler replaces the default dismiss. When it is null, back
            // closes the dialog.
            if (s.back != null) {
                s.back.run();
            } else {
                super.onBackPressed();
            }
        }
    }

    private static final class Cover {
        boolean requested;
        final ImageView view;
        final String path;

        Cover(ImageView view, String path) {
            this.view = view;
            this.path = path;
        }
    }

    static void buttonSkin(Button button, Palette palette, boolean onGlass) {
        Context context = button.getContext();
        int fill = actionFill(onGlass ? palette.glass : palette.panel);
        int rippleInk = actionRippleInk(fill);
        int ink = actionInk(onGlass ? palette.onGlass : palette.text, fill, rippleInk);
        // The disabled face is the fill pulled 40% toward the background, then 6% toward the
        // ripple ink. It goes back through actionFill so the disabled face keeps the same contrast
        // rule.
        int disabledFill = actionFill(mix(mix(fill, palette.bg, 0.4F), rippleInk, 0.06F));
        int[] textColors = {readable(palette.muted, disabledFill), ink};
        // A ColorStateList takes the first matching row, so the disabled row must come before the
        // empty catch-all.
        int[][] textStates = {{-android.R.attr.state_enabled}, new int[0]};
        button.setTextColor(new ColorStateList(textStates, textColors));
        button.setStateListAnimator(null);
        // This clears any theme tint so it does not recolor the custom faces.
        button.setBackgroundTintList(null);
        StateListDrawable faces = new StateListDrawable();
        faces.addState(new int[]{-android.R.attr.state_enabled}, shape(disabledFill, palette.edge, dp(context, 15)));
        GradientDrawable selectedFace = focusFace(context, fill, ink, 15);
        // This is a separate instance from selectedFace because the 3dp stroke below would
        // otherwise also thicken the selected-only face.
        GradientDrawable focusedSelectedFace = focusFace(context, fill, ink, 15);
        focusedSelectedFace.setStroke(dp(context, 3), ink);
        // StateListDrawable also takes the first match. Focused plus selected must come before
        // focused alone and selected alone, and the empty state must stay last.
        faces.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected}, focusedSelectedFace);
        faces.addState(new int[]{android.R.attr.state_focused}, focusFace(context, fill, ink, 15));
        faces.addState(new int[]{android.R.attr.state_selected}, selectedFace);
        faces.addState(new int[0], shape(fill, palette.edge, dp(context, 15)));
        int[][] rippleStates = {{-android.R.attr.state_enabled}, new int[0]};
        // A disabled button gets a transparent ripple and therefore no press feedback. Enabled
        // buttons get the ripple ink at alpha 24.
        int[] rippleColors = {0, withAlpha(rippleInk, 24)};
        ColorStateList rippleList = new ColorStateList(rippleStates, rippleColors);
        // Only the mask's shape matters. It clips the ripple to the same 15dp corners as the
        // faces.
        GradientDrawable mask = shape(-1, 0, dp(context, 15));
        button.setBackground(new RippleDrawable(rippleList, faces, mask));
    }

    private static GradientDrawable focusFace(Context context, int fill, int stroke, int radius) {
        GradientDrawable drawable = shape(fill, 0, dp(context, radius));
        drawable.setStroke(dp(context, 2), stroke);
        return drawable;
    }

    // Black ink on light fills, white ink on dark ones.
    private static int actionRippleInk(int color) {
        // Under actionContrast's +0.05 ratio, contrast against black and against white are about
        // equal at this luma: 0.2292/0.05 and 1.05/0.2292 both come to about 4.58. Above it, black
        // always wins.
        return luma(color) >= 0.1792 ? -16777216 : -1;
    }

    private static double actionContrast(int first, int second) {
        double firstLuma = luma(first) + 0.05;
        double secondLuma = luma(second) + 0.05;
        // The ratio is symmetric and never below 1. For example, white against black is 1.05/0.05
        // = 21.
        return Math.max(firstLuma, secondLuma) / Math.min(firstLuma, secondLuma);
    }

    // Blends the fill away from its ink until the ink keeps a 4.5:1 contrast against the pressed face.
    private static int actionFill(int color) {
        int ink = actionRippleInk(color);
        int target = -16777216;
        if (ink == -16777216) {
            target = -1;
        }
        // There are 21 tries in 5% steps. Step 0 returns the color unchanged when it already
        // passes, and step 20 is the pure target.
        for (int step = 0; step <= 20; step++) {
            int blended = mix(color, target, step / 20.0F);
            // The pressed face is the fill blended 0.1882353 toward the ink. actionInk uses the
            // same blend, so change both together or the two contrast checks will disagree.
            if (actionContrast(ink, mix(blended, ink, 0.1882353F)) >= 4.5) {
                return blended;
            }
        }
        return target;
    }

    // Blends the text color toward the ink until it reads on both the plain and the pressed fill.
    private static int actionInk(int color, int fill, int ink) {
        int pressed = mix(fill, ink, 0.1882353F);
        for (int step = 0; step <= 20; step++) {
            int blended = mix(color, ink, step / 20.0F);
            if (actionContrast(blended, fill) >= 4.5 && actionContrast(blended, pressed) >= 4.5) {
                return blended;
            }
        }
        return ink;
    }

    static final class Screen {

        private static final class VoiceLine {
            final String persona;
            final String run;
            final int revision;
            final String command;
            final String speaker;

            VoiceLine(String persona, JSONObject runData, JSONObject event, String speaker) {
                this.persona = persona;
                run = runData.optString("id");
                // The event's revision wins, and the run's revision is used only when the event
                // has none.
                revision = event.optInt("revision", runData.optInt("revision"));
                command = event.optString("command_id");
                this.speaker = speaker;
            }
        }
        LinearLayout actions;
        JSONObject activePlay;
        TurnRecovery activeTurn;
        Runnable afterSelection;
        Runnable back;
        boolean backgroundLoading;
        int backgroundRequest;
        LinearLayout bar;
        LinearLayout body;
        private boolean bookVoiceLoading;
        boolean busy;
        private AlertDialog castDialog;
        Runnable catalogSaveReturn;
        String catalogSession;
        boolean closed;
        int draftVersion;
        Button hintButton;
        TextView hintStatus;
        HomeWorldbookShelf.Creation homeShelfCreation;
        EditText legacyInput;
        Button legacySend;
        JSONObject libraryData;
        int libraryOffset;
        ChatHost managementHost;
        TextView notice;
        boolean offerEntryPrompt;
        String onlyPersona;
        private Runnable openingVoice;
        HintRequest pendingHint;
        JSONObject personaPortraits;
        JSONObject playback;
        long portraitVisibleAt;
        LinearLayout receiptActions;
        private WorldbookReplyActions replyActions;
        Runnable returnFromPlay;
        boolean returning;
        boolean roleResumeOnly;
        LinearLayout root;
        private MediaPlayer roundAudio;
        JSONObject scenePortraits;
        ScrollView scroll;
        AlertDialog settingsDialog;
        private boolean settingsLoading;
        int stamp;
        ImageView storyBackground;
        long storyDeadline;
        private AlertDialog storyPicker;
        Runnable storyTimeout;
        LinearLayout timelineMessages;
        TextView typing;
        private boolean voiceInFlight;
        private AlertDialog voicePicker;
        private TextView voiceStatus;
        private Runnable voiceTimeout;
        private int voiceToken;
        final Palette p = new Palette();
        final LinkedHashSet<String> tags = new LinkedHashSet<>();
        final ArrayList<Cover> covers = new ArrayList<>();
        final ArrayList<GlowCard> featuredCards = new ArrayList<>(1);
        String query = "";
        String source = "all";
        String genre = "";
        String genreName = "";
        String talkKey = "";
        String talkId = "";
        int page = 1;
        String settingsPerson = "";
        String activeSpeaker = "";
        String offeredHint = "";
        final LinkedHashMap<String, DialogueAvatar> storyAvatars = new LinkedHashMap<>();
        final WeakHashMap<Button, JSONObject> castChips = new WeakHashMap<>();
        final WeakHashMap<LinearLayout, String> bubbleSpeakers = new WeakHashMap<>();
        String libraryDataKey = "";
        String backgroundPersona = "";
        String visibleArt = "";
        String requestedArt = "";
        String storySession = "";
        String storyPersona = "";
        String standalonePersona = "";
        String historyRun = "";
        int storyBindingRevision = -1;
        private final ArrayDeque<VoiceLine> voiceQueue = new ArrayDeque<>();
        private final LinkedHashSet<String> voiced = new LinkedHashSet<>();
        private String voiceAccount = "";
        private String voiceFailure = "";
        final Activity a;
        final NativeApiClient api;
        final ChatHost embedded;
        final SharedPreferences prefs;
        boolean grid;
        final FrameLayout window;
        final PanelDialog dialog;

        private boolean showCatalogWithoutRoleSave(JSONObject result) {
            // When only a role save can be resumed and the result has no run, the screen drops the
            // role state and shows the library. True tells the caller to stop.
            if (roleResumeOnly && result.optJSONObject("run") == null) {
                roleResumeOnly = false;
                standalonePersona = "";
                historyRun = "";
                releaseStoryPresence();
                library();
                return true;
            }
            return false;
        }

        private void addReadOnlyNotice(LinearLayout layout, JSONObject run) {
            // Read-only history hides the embedded input and send button. The notice text depends
            // on whether a run exists.
            if (embedded != null) {
                embedded.input.setVisibility(View.GONE);
                embedded.send.setVisibility(View.GONE);
            }
            copy(layout,
                    run == null
                    ? "\u6b64\u65e7\u7248\u4f1a\u8bdd\u4e0d\u53ef\u5f00\u5c40\u3002\u8bf7\u4ece\u4e2a\u4eba\u4e16\u754c\u4e66\u8fdb\u5165\u3002"
                    : "\u8fd9\u662f\u65e7\u7248\u5b58\u6863\uff0c\u4ec5\u53ef\u67e5\u770b\u3002\u8bf7\u4ece\u4e2a\u4eba\u4e16\u754c\u4e66\u7ee7\u7eed\u5267\u60c5\u3002",
                    15);
            gap(body, layout, 8);
        }

        private void finishReadOnlyHistory(JSONObject run, boolean showEnding, boolean scrollToTail) {
            // Callers passing showEnding must supply a non-null run. The ending is shown as
            // narrator text only when the node has a non-empty one.
            if (showEnding) {
                JSONObject node = run.optJSONObject("node");
                String ending;
                if (node == null) {
                    ending = "";
                } else {
                    ending = node.optString("ending");
                }
                if (!ending.isEmpty()) {
                    displayPart(run, NativeStoryWorld.json("text", ending), "narrator", false);
                }
            }
            if (scrollToTail) {
                scrollToStoryTail();
            }
        }

        Screen(Activity a, NativeApiClient api, ChatHost embedded) {
            this.a = a;
            this.api = api;
            this.embedded = embedded;
            prefs = this.a.getSharedPreferences("native_story_world_ui", Context.MODE_PRIVATE);
            grid = prefs.getBoolean("grid", false);
            // Voice playback follows the visibility of the screen's window.
            this.window = new FrameLayout(this.a) {
                @Override
                protected void onWindowVisibilityChanged(int visibility) {
                    super.onWindowVisibilityChanged(visibility);
                    if (visibility != 0) {
                        stopRoundVoice();
                    } else {
                        // This is posted rather than called directly so playback resumes after the
                        // visibility change has finished.
                        post(() -> playNextVoice());
                    }
                }
            };
            // An embedded screen stays transparent and builds no dialog. The host provides the
            // surface.
            this.window.setBackgroundColor(embedded == null ? p.bg : 0);
            if (embedded != null) {
                dialog = null;
                return;
            }
            dialog = new PanelDialog(this);
            dialog.requestWindowFeature(1);
            dialog.setContentView(this.window);
            // In dialog mode all teardown happens here. close() only dismisses, so dismissal by
            // back or by the system takes the same path.
            dialog.setOnDismissListener(dialogInterface -> {
                closed = true;
                dismissStoryPicker();
                closeSettings();
                clearRound();
                releaseStoryPresence();
                covers.clear();
                featuredCards.clear();
                storyAvatars.clear();
                Result result = NativeStoryWorld.DOCUMENTS.get(this.a);
                // This removes the entry only if it still belongs to this screen. A newer screen
                // on the same activity may have replaced it.
                if (result != null && result.screen.get() == this) {
                    NativeStoryWorld.DOCUMENTS.remove(this.a);
                }
            });
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawable(new ColorDrawable(p.bg));
                dialogWindow.setLayout(-1, -1);
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialogWindow.setStatusBarColor(p.bg);
                dialogWindow.setNavigationBarColor(p.bg);
                boolean lightBars = NativeStoryWorld.luma(p.bg) > 0.42;
                dialogWindow.setDecorFitsSystemWindows(false);
                WindowInsetsController insetsController = dialogWindow.getInsetsController();
                if (insetsController != null) {
                    insetsController.setSystemBarsAppearance(lightBars ? 24 : 0, 24);
                }
                // Keeps content clear of the system bars, the cutout and the keyboard.
                this.window.setOnApplyWindowInsetsListener((view, insets) -> {
                    // Bar insets are taken ignoring visibility, so padding stays the same while
                    // the bars are hidden.
                    Insets bars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    // The keyboard inset replaces the bar inset when it is taller, so input stays
                    // above the keyboard.
                    int bottom = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
                    view.setPadding(bars.left, bars.top, bars.right, bottom);
                    return insets;
                });
                // This asks for insets once after attachment so the listener runs even if no inset
                // change ever arrives.
                this.window.post(this.window::requestApplyInsets);
            }
        }

        private void stopStoryTimers() {
            if (storyTimeout != null) {
                NativeStoryWorld.UI.removeCallbacks(storyTimeout);
            }
            storyTimeout = null;
        }

        private boolean storyExpired() {
            if (storyDeadline != 0L && SystemClock.elapsedRealtime() >= storyDeadline) {
                close();
                return true;
            }
            return false;
        }

        /**
         * A deadline of 0 means no deadline, so nothing is armed.
         */
        private void armStoryTimeout(boolean first) {
            if (storyDeadline == 0L) {
                return;
            }
            if (storyTimeout != null) {
                NativeStoryWorld.UI.removeCallbacks(storyTimeout);
            }
            // When the callback fires with the deadline still ahead, it re-arms for the remainder
            // instead of closing.
            storyTimeout = () -> {
                if (!closed && !storyExpired()) {
                    armStoryTimeout(false);
                }
            };
            // The delay is at least 1ms, so a deadline already passed still fires on the next
            // loop.
            NativeStoryWorld.UI.postDelayed(storyTimeout, Math.max(1L, storyDeadline - SystemClock.elapsedRealtime()));
        }

        private void releaseStoryPresence() {
            // The fields are copied and cleared before the request, so a second call while the
            // exit is in flight sends nothing. Exit is posted only when there was a session, and
            // its response is ignored.
            String storySession = this.storySession;
            String storyPersona = this.storyPersona;
            this.storySession = "";
            this.storyPersona = "";
            storyDeadline = 0L;
            // -1 is the unbound value that this reset restores.
            storyBindingRevision = -1;
            stopStoryTimers();
            if (!storySession.isEmpty()) {
                api.post(personPath(storyPersona) + "/presence",
                        NativeStoryWorld.json("action", "exit", "session_id", storySession), response -> {});
            }
        }

        private boolean updatePresence(JSONObject result) {
            JSONObject presence = result.optJSONObject("presence");
            // Without a presence block, the existing deadline is kept and only checked.
            if (presence == null) {
                return !storyExpired();
            }
            int remainingSeconds = presence.optInt("remaining_seconds");
            // Zero or negative remaining time closes the screen at once, and false is returned.
            if (remainingSeconds <= 0) {
                close();
                return false;
            }
            // remaining_seconds is capped at one hour. For example, 7200 gives a deadline
            // 3600000ms from now.
            storyDeadline = SystemClock.elapsedRealtime() + Math.min(remainingSeconds, 3600) * 1000L;
            armStoryTimeout(true);
            return true;
        }

        Screen(Activity activity, NativeApiClient client) {
            this(activity, client, null);
        }

        void close() {
            // A repeated close does nothing.
            if (closed) {
                return;
            }
            // In dialog mode the dismiss listener sets closed and does the teardown. The embedded
            // path below must repeat those steps itself and then hand the host back.
            if (embedded == null) {
                dialog.dismiss();
                return;
            }
            closed = true;
            dismissStoryPicker();
            closeSettings();
            clearRound();
            hideKeys(window);
            releaseStoryPresence();
            covers.clear();
            featuredCards.clear();
            storyAvatars.clear();
            embedded.restore(this);
        }

        /**
         * A response is applied only if its stamp still matches and neither the screen nor the
         * activity is closing.
         */
        boolean current(int requestStamp) {
            return !closed && !a.isFinishing() && !a.isDestroyed() && requestStamp == stamp;
        }

        void fresh(String title, Runnable runnable) {
            fresh(title, runnable, false);
        }

        void error(String message) {
            notice.setText(message);
            // An empty message hides the notice instead of showing a blank row.
            notice.setVisibility(message.isEmpty() ? 8 : 0);
        }

        void loading(LinearLayout layout, String message) {
            loading(layout, message, WorldbookWorkspaceUi.LoadShape.ROWS);
        }

        void loading(LinearLayout layout, String message, WorldbookWorkspaceUi.LoadShape shape) {
            TextView view = NativeStoryWorld.text(a, message, 14, NativeStoryWorld.readable(p.muted, p.bg), false);
            NativeStoryWorld.padding(view, a, 3, 4, 3, 10);
            // As a live region, the loading message is announced by screen readers when it
            // appears.
            view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            layout.addView(view);
            WorldbookWorkspaceUi.pageSkeleton(this, layout, shape);
        }

        /** Rebuild the page chrome. keepVoice leaves the current
         * narration playing. */
        private void fresh(String title, Runnable back,
                boolean keepVoice) {
            dismissStoryPicker();
            closeSettings();
            if (!keepVoice) {
                stopRoundVoice();
            }
            /* Invalidate callbacks still pending for the previous page. */
            stamp++;
            busy = false;
            returning = false;
            timelineMessages = null;
            activeTurn = null;
            typing = null;
            receiptActions = null;
            legacyInput = null;
            legacySend = null;
            activePlay = null;
            activeSpeaker = "";
            pendingHint = null;
            offeredHint = "";
            hintButton = null;
            hintStatus = null;
            voiceStatus = null;
            replyActions = null;
            castChips.clear();
            bubbleSpeakers.clear();
            covers.clear();
            featuredCards.clear();
            if (embedded != null)
                embedded.lock(true);
            this.back = back;
            window.removeAllViews();
            backgroundPersona = "";
            personaPortraits = null;
            scenePortraits = null;
            storyBackground = null;
            visibleArt = "";
            requestedArt = "";
            backgroundLoading = false;
            portraitVisibleAt = 0;
            // Background-art requests started for the old page compare against this counter, so
            // their results are ignored once it moves on.
            backgroundRequest++;

            root = column(a);
            root.setFocusableInTouchMode(true);
            // Embedded pages stay transparent so the host's own background shows through.
            root.setBackgroundColor(
                    embedded == null ? p.bg : Color.TRANSPARENT);
            window.setBackgroundColor(
                    embedded == null ? p.bg : Color.TRANSPARENT);
            window.addView(root,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            bar = row(a);
            bar.setBackgroundColor(p.bg);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            padding(bar, a, 12, 4, 12, 6);
            bar.addView(button(a, p, "\u8fd4\u56de",
                    false, back));
            TextView h = text(a, title, 19,
                    readable(p.text, p.bg), true);
            padding(h, a, 10, 0, 0, 0);
            h.setMaxLines(2);
            /* The page title is the page's accessibility heading. */
            h.setAccessibilityHeading(true);
            bar.addView(h, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (embedded != null) {
                bar.setVisibility(View.GONE);
            }
            root.addView(bar,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            /* Status line for notices; hidden until one is shown. */
            notice = text(a, "", 13,
                    readable(p.text, p.bg), false);
            padding(notice, a, 20, 5, 20, 8);
            notice.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
            notice.setVisibility(View.GONE);
            notice.setBackgroundColor(p.bg);
            root.addView(notice);

            // When not embedded, page actions share the top bar. When embedded, the bar is hidden
            // and actions get their own row.
            actions = embedded == null ? bar : row(a);
            if (embedded != null) {
                actions.setGravity(Gravity.CENTER);
                root.addView(actions,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            scroll = new ScrollView(a);
            scroll.setClipToPadding(false);
            scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
                loadCovers();
                for (GlowCard card : featuredCards)
                    card.refreshBeam();
            });
            body = column(a);
            padding(body, a,
                    embedded == null ? 16 : 0, 4,
                    embedded == null ? 16 : 0, 18);
            scroll.addView(body,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(scroll,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            // The embedded actions row was added before the scroll view. Moving it to the end pins
            // it below the scrolling body.
            if (embedded != null) {
                root.removeView(actions);
                root.addView(actions,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Root is focusable in touch mode so it can take focus from any leftover input field
            // when a page opens.
            root.requestFocus();
        }

        void hideKeys(View view) {
            InputMethodManager keyboard = (InputMethodManager)
                    a.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService may return null, so the keyboard is hidden only when a service
            // exists.
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /* Keep the library's scroll position so it can be restored. */
        private void remember() {
            libraryOffset = scroll.getScrollY();
        }

        void library() {
            // The native library is built only when WorldbookPlaza.mount does not take over the
            // screen.
            if (!WorldbookPlaza.mount(this)) {
                library(false);
            }
        }

        private void plazaDetailsLoaded(int stamp, String scope,
                JSONObject listed, Rect origin, Runnable back,
                NativeApiClient.Response response) {
            // The details response is ignored if the page or scope has changed since the request
            // was sent.
            if (!WorldbookWorkspaceUi.alive(this, stamp, scope)) {
                return;
            }
            busy = false;
            JSONObject book = response.data.optJSONObject("book");
            // The detail view opens only when the fetched book is the same edition as the listed
            // one. Any other result, including a success without a book, falls through to the
            // error message.
            if (response.isSuccessful() && book != null
                    && sameEdition(listed, book)) {
                WorldbookCoverArt.retainListed(book, listed);
                plazaBook(book, origin,
                        response.data.optLong("account_id"), back);
                return;
            }
            error(response.message("\u65e0\u6cd5\u8bfb\u53d6\u4e16\u754c\u4e66\uff0c\u8bf7\u91cd\u8bd5\u3002"));
        }

        private void reopenPlazaDetails(JSONObject book, Runnable back) {
            // Reopening passes no origin rect.
            plazaDetails(book, null, back);
        }

        private void addPlazaContact(int stamp, String scope,
                Button button, JSONObject book, long accountId,
                View view) {
            // busy blocks a second submit while one is in flight. The button is also disabled
            // until the response arrives.
            if (busy || !WorldbookWorkspaceUi.alive(this, stamp, scope)) {
                return;
            }
            busy = true;
            button.setEnabled(false);
            api.post("/api/story-worlds/books/"
                    + Uri.encode(book.optString("id")) + "/"
                    + book.optInt("version") + "/contacts",
                    json("account_id", accountId), response -> {
                if (!WorldbookWorkspaceUi.alive(this, stamp, scope)) {
                    return;
                }
                busy = false;
                // Success needs the server to echo the same account id. On any other outcome the
                // button is re-enabled so the user can retry.
                if (response.isSuccessful()
                        && response.data.optLong("account_id") == accountId) {
                    WorldbookContactPane.changed();
                    button.setText("\u5df2\u52a0\u5165\u901a\u8baf\u5f55");
                    error("");
                    return;
                }
                button.setEnabled(true);
                error(response.message("\u672a\u80fd\u52a0\u5165\u901a\u8baf\u5f55\u3002"));
            });
        }

        /**
         * Package-visible delegates that expose the private library actions without widening them.
         */
        final void plazaFilter(JSONArray array) {
            filter(array);
        }

        final void plazaAuthor() {
            author();
        }

        final void plazaChooseDocument() {
            chooseDocument();
        }

        final void plazaResetLibrary() {
            resetLibrary();
        }

        final void plazaBindingDock() {
            addSettingsButton();
        }

        /** Build the library page; reuse shows the cached page when
         * its request is unchanged. */
        private void library(boolean reuse) {
            fresh(onlyPersona == null ? "\u4e16\u754c\u4e66" : "\u9009\u62e9\u4e16\u754c\u4e66",
                    onlyPersona == null ? this::close : this::leavePicker);
            bar.addView(button(a, p, "\u4e66\u5e93\u5de5\u5177", false,
                    this::libraryTools));
            addSettingsButton();
            // The filter buttons start disabled. Their click handlers need the tag and discovery
            // arrays from the response, so libraryItems enables them.
            Button tagsButton = button(a, p,
                    tags.isEmpty() ? "\u6807\u7b7e" : "\u6807\u7b7e \u00b7 " + tags.size(),
                    !tags.isEmpty(), () -> {});
            Button genreButton = button(a, p,
                    genreName.isEmpty() ? "\u5168\u90e8\u4e3b\u9898" : genreName,
                    !genre.isEmpty(), () -> {});
            genreButton.setSingleLine(true);
            genreButton.setEllipsize(TextUtils.TruncateAt.END);
            tagsButton.setEnabled(false);
            genreButton.setEnabled(false);

            LinearLayout searchRow = row(a);
            padding(searchRow, a, 16, 0, 16, 6);
            searchRow.setGravity(Gravity.CENTER_VERTICAL);
            EditText search = edit(a, p,
                    "\u641c\u7d22\u4e66\u540d\u3001\u5267\u60c5\u3001\u6807\u7b7e",
                    80, false);
            search.setText(query);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchRow.addView(search,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Runnable submit = () -> {
                hideKeys(search);
                // A new search always goes back to page 1 at the top.
                query = search.getText().toString().trim();
                resetLibrary();
            };
            searchRow.addView(button(a, p, "\u641c\u7d22", false, submit));
            search.setOnEditorActionListener((v, actionId, event) -> {
                // Only the IME search action submits. Other editor actions are handled by the
                // default behaviour.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                submit.run();
                return true;
            });
            // Fixed indexes place the extra rows under the bar and above the notice and scroll
            // view. Root starts as bar, notice, scroll (plus actions when embedded). After these
            // two inserts it reads bar, search, filter, notice, scroll.
            root.addView(searchRow, 1);

            LinearLayout filterRow = row(a);
            padding(filterRow, a, 16, 0, 16, 4);
            filterRow.setGravity(Gravity.CENTER_VERTICAL);
            filterRow.addView(genreButton,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams tagsParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagsParams.leftMargin = dp(a, 8);
            filterRow.addView(tagsButton, tagsParams);
            Button layoutButton = button(a, p,
                    grid ? "\u5217\u8868\u5e03\u5c40" : "\u5c01\u9762\u5e03\u5c40",
                    false, () -> {
                libraryOffset = 0;
                grid = !grid;
                prefs.edit().putBoolean("grid", grid).apply();
                library(true);
            });
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dp(a, 8);
            filterRow.addView(layoutButton, layoutParams);
            root.addView(filterRow, 2);

            if (onlyPersona == null && "personal".equals(source)) {
                LinearLayout draftsRow = column(a);
                padding(draftsRow, a, 16, 0, 16, 4);
                draftsRow.addView(button(a, p,
                        "\u4e16\u754c\u4e66\u8349\u7a3f", false, () -> {
                    remember();
                    workingDrafts(this::library);
                }));
                root.addView(draftsRow, 3);
            }
            if (!tags.isEmpty()) {
                HorizontalScrollView tagScroll = new HorizontalScrollView(a);
                tagScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout tagRow = row(a);
                padding(tagRow, a, 16, 0, 16, 4);
                for (String tag : tags) {
                    // Each remove button captures its own tag. Removing a tag restarts the list
                    // from page 1.
                    Button remove = button(a, p, tag + " \u00d7", true, () -> {
                        tags.remove(tag);
                        resetLibrary();
                    });
                    remove.setContentDescription("\u79fb\u9664\u6807\u7b7e " + tag);
                    tagRow.addView(remove);
                }
                tagScroll.addView(tagRow);
                // This is inserted at the same index as the drafts row, so when both exist the tag
                // row sits above the drafts row.
                root.addView(tagScroll, 3);
            }

            // Captured so that a response arriving after the page changes is discarded.
            int stamp = this.stamp;
            StringBuilder builder = new StringBuilder("/api/story-worlds")
                    .append("?page=").append(page)
                    .append("&source=").append(source)
                    .append("&q=").append(Uri.encode(query));
            if (!genre.isEmpty()) {
                builder.append("&genre=").append(Uri.encode(genre));
            }
            for (String tag : tags) {
                builder.append("&tag=").append(Uri.encode(tag));
            }
            String path = builder.toString();
            if (reuse && path.equals(libraryDataKey) && libraryData != null) {
                libraryItems(libraryData, tagsButton, genreButton, stamp);
                return;
            }
            loading(body, "\u6b63\u5728\u6253\u5f00\u4e66\u5e93\u2026",
                    grid ? WorldbookWorkspaceUi.LoadShape.GRID
                            : WorldbookWorkspaceUi.LoadShape.BOOKS);
            api.get(path, response -> {
                if (!current(stamp)) {
                    return;
                }
                if (!response.isSuccessful()) {
                    body.removeAllViews();
                    failure(body, response,
                            "\u4e66\u5e93\u6682\u65f6\u65e0\u6cd5\u6253\u5f00",
                            this::library);
                    return;
                }
                // Only successful responses are cached, so a failure is fetched again the next
                // time.
                libraryDataKey = path;
                libraryData = response.data;
                libraryItems(response.data, tagsButton, genreButton, stamp);
            });
        }

        private void libraryItems(JSONObject data, Button tagsButton,
                Button genreButton, int stamp) {
            body.removeAllViews();
            tagsButton.setEnabled(true);
            tagsButton.setOnClickListener(v -> filter(array(data, "tags")));
            JSONArray discovery = array(data, "discovery");
            genreButton.setEnabled(discovery.length() > 0);
            genreButton.setOnClickListener(v -> discovery(discovery));
            TextView summary = text(a,
                    new StringBuilder()
                            .append("personal".equals(source)
                                    ? "\u6211\u7684\u521b\u4f5c" : "\u5267\u60c5\u4ed3\u5e93")
                            .append("  /  ").append(data.optInt("total"))
                            .append(" \u672c").toString(), 13,
                    readable(p.muted, p.bg), true);
            padding(summary, a, 3, 4, 2, 10);
            body.addView(summary);

            JSONArray items = array(data, "items");
            if (items.length() == 0) {
                LinearLayout empty = section();
                boolean personal = "personal".equals(source);
                heading(empty,
                        personal ? "\u5199\u4e0b\u4f60\u7684\u7b2c\u4e00\u672c\u4e16\u754c\u4e66"
                                : "\u8fd8\u6ca1\u6709\u5339\u914d\u7684\u6545\u4e8b", 20);
                copy(empty,
                        personal
                                ? "\u521b\u5efa\u5267\u60c5\u65f6\u95f4\u7ebf\uff0c\u6216\u5bfc\u5165\u4f60\u5df2\u6709\u7684\u4e16\u754c\u4e66\u3002"
                                : "\u8bd5\u8bd5\u53d6\u6d88\u6807\u7b7e\u6216\u6362\u4e2a\u641c\u7d22\u8bcd\u3002", 14);
                // With no filters active, an empty list offers creation or import. With filters
                // active, it offers to clear them.
                if (tags.isEmpty() && query.isEmpty() && genre.isEmpty()) {
                    empty.addView(button(a, p, "\u65b0\u5efa\u4e16\u754c\u4e66", true,
                            this::author));
                    empty.addView(button(a, p, "\u5bfc\u5165 JSON", false,
                            this::chooseDocument));
                } else {
                    empty.addView(button(a, p,
                            "\u6e05\u7a7a\u641c\u7d22\u548c\u7b5b\u9009", true, () -> {
                        tags.clear();
                        query = "";
                        genre = "";
                        genreName = "";
                        resetLibrary();
                    }));
                }
                gap(body, empty, 10);
            }
            if (grid) {
                /* Two covers per row; an odd last cover gets a spacer. */
                LinearLayout pair = null;
                for (int index = 0; index < items.length(); index++) {
                    int column = index % 2;
                    if (column == 0) {
                        pair = row(a);
                        pair.setBaselineAligned(false);
                        gap(body, pair, 10);
                    }
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    if (column == 1) {
                        params.leftMargin = dp(a, 10);
                    }
                    pair.addView(card(items.optJSONObject(index), true), params);
                    // An odd last cover gets a spacer of equal weight so it keeps half the width.
                    // For example, 5 items give rows of 2, 2, and 1 cover plus a spacer.
                    if (index == items.length() - 1 && column == 0) {
                        pair.addView(new View(a),
                                new LinearLayout.LayoutParams(0, 1, 1f));
                    }
                }
            } else {
                for (int index = 0; index < items.length(); index++) {
                    gap(body, card(items.optJSONObject(index), false), 10);
                }
            }
            // The pager appears whenever there is a previous or a next page. Each arrow is enabled
            // on its own.
            if (page > 1 || data.optBoolean("has_more")) {
                LinearLayout pager = row(a);
                pager.setGravity(Gravity.CENTER);
                padding(pager, a, 0, 5, 0, 4);
                gap(body, pager, 0);
                // Changing page drops the saved offset, so the new page opens at the top.
                Button previous = button(a, p, "\u4e0a\u4e00\u9875", false, () -> {
                    page--;
                    libraryOffset = 0;
                    library();
                });
                previous.setEnabled(page > 1);
                pager.addView(previous);
                pager.addView(text(a, "  \u7b2c " + page + " \u9875  ", 13,
                        readable(p.muted, p.bg), true));
                Button next = button(a, p, "\u4e0b\u4e00\u9875", false, () -> {
                    page++;
                    libraryOffset = 0;
                    library();
                });
                next.setEnabled(data.optBoolean("has_more"));
                pager.addView(next);
            }
            // Posted so the scroll happens after layout, when the restored offset fits the
            // content. The stamp check skips it if another page has been built in the meantime.
            // Covers are loaded afterwards for what is then visible.
            scroll.post(() -> {
                if (current(stamp)) {
                    scroll.scrollTo(0, libraryOffset);
                    loadCovers();
                }
            });
        }

        private void resetLibrary() {
            page = 1;
            libraryOffset = 0;
            library();
        }

        private void libraryTools() {
            // The picker mode shows only the three source choices, so which never goes past 2
            // there. In both lists, positions 0 to 2 map to the source array below.
            String[] options = onlyPersona == null
                    ? new String[] {"\u5168\u90e8\u4e16\u754c\u4e66", "\u4ec5\u5185\u7f6e\u4e16\u754c\u4e66",
                            "\u6211\u7684\u521b\u4f5c", "\u65b0\u5efa\u4e16\u754c\u4e66",
                            "\u4e16\u754c\u4e66\u8349\u7a3f", "\u5bfc\u5165 JSON"}
                    : new String[] {"\u5168\u90e8\u4e16\u754c\u4e66", "\u4ec5\u5185\u7f6e\u4e16\u754c\u4e66",
                            "\u6211\u7684\u521b\u4f5c"};
            showAlert(alert().setTitle("\u4e66\u5e93\u5de5\u5177").setItems(options, (dialog, which) -> {
                if (which == 3) {
                    remember();
                    author();
                } else if (which == 4) {
                    remember();
                    workingDrafts(this::library);
                } else if (which == 5) {
                    chooseDocument();
                } else {
                    // Switching source also clears genre, tags and query, then reloads page 1.
                    source = (new String[] {"all", "bundled", "personal"})[which];
                    genre = "";
                    genreName = "";
                    tags.clear();
                    query = "";
                    resetLibrary();
                }
            }).setNegativeButton("\u53d6\u6d88", null).create());
        }

        private void addSettingsButton() {
            Button settings = button(a, p, "\u8bbe\u7f6e", false, this::settings);
            settings.setContentDescription("\u4e16\u754c\u4e66\u8bbe\u7f6e");
            bar.addView(settings);
        }

        private void closeSettings() {
            // The loading flags are cleared so that a request cancelled by a page change cannot
            // block the next settings() call.
            settingsLoading = false;
            bookVoiceLoading = false;
            if (castDialog != null) {
                castDialog.dismiss();
                castDialog = null;
            }
            if (voicePicker != null) {
                voicePicker.dismiss();
                voicePicker = null;
            }
            if (settingsDialog != null) {
                settingsDialog.dismiss();
                settingsDialog = null;
            }
        }

        private void settings() {
            // One settings dialog at a time. A request already in flight also blocks a second tap.
            if (closed || settingsDialog != null || settingsLoading) {
                return;
            }
            if (busy) {
                toast("\u7b49\u672c\u8f6e\u6587\u5b57\u663e\u793a\u5b8c\u6bd5\u540e\u518d\u6253\u5f00\u8bbe\u7f6e");
                return;
            }
            // With no settingsPerson there is nothing to fetch, so playback settings open with
            // null data.
            if (settingsPerson.isEmpty()) {
                showPlaybackSettings(null);
                return;
            }
            int stamp = this.stamp;
            settingsLoading = true;
            api.get(chatPath(settingsPerson, "/settings"), response -> {
                if (!current(stamp)) {
                    return;
                }
                // Cleared before the busy check, so a response dropped because a turn started
                // still lets a later tap retry.
                settingsLoading = false;
                // A turn may have started while the request was loading. The dialog then stays
                // closed, just as a tap during busy is refused.
                if (busy) {
                    return;
                }
                if (!response.isSuccessful()) {
                    toast(response.message("\u65e0\u6cd5\u8bfb\u53d6\u4e16\u754c\u4e66\u8bbe\u7f6e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"));
                    return;
                }
                showPlaybackSettings(response.data);
            });
        }

        private Switch settingSwitch(Context context, String label, boolean checked) {
            Switch toggle = new Switch(context);
            toggle.setText(label);
            toggle.setTextColor(p.text);
            // 48dp minimum height keeps the toggle a full touch target.
            toggle.setMinHeight(dp(a, 48));
            toggle.setChecked(checked);
            return toggle;
        }

        private Spinner spinner(Context context, String label, ArrayList<String> list) {
            Spinner spinner = new Spinner(context);
            // The spinner has no visible label, so the label is given as its content description.
            spinner.setContentDescription(label);
            spinner.setMinimumHeight(dp(a, 48));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            return spinner;
        }

        private void showPlaybackSettings(JSONObject story) {
            // Captured so that callbacks arriving after the screen has moved on can be dropped
            // through current(currentStamp).
            final int currentStamp = stamp;
            final int themeId = p.light
                ? android.R.style.Theme_Material_Light
                : android.R.style.Theme_Material;
            final Context themed = new ContextThemeWrapper(a, themeId);
            final LinearLayout panel = column(themed);
            padding(panel, a, 22, 10, 22, 12);
            panel.setBackgroundColor(p.bg);
            final JSONObject settings = story == null
                ? null
                : story.optJSONObject("playback");
            final Switch sound = settingSwitch(
                themed, "自动朗读对话", settings != null && settings.optBoolean("sound", false));
            final Switch background = settingSwitch(
                themed, "显示角色背景图", settings != null && settings.optBoolean("background", false));
            final ArrayList<String> providerIds = new ArrayList<>();
            final ArrayList<String> providerNames = new ArrayList<>();
            // Index 0 is automatic selection, with an empty id. Its label gains the provider name
            // when that provider is the story's default.
            providerIds.add("");
            providerNames.add("自动选择");
            if (settings != null) {
                panel.addView(sound);
                panel.addView(background);
                panel.addView(text(themed, "对话服务商", 14,
                    readable(p.text, p.bg), true));
                final JSONArray providers = array(story, "providers");
                for (int index = 0; index < providers.length(); index++) {
                    final JSONObject provider = providers.optJSONObject(index);
                    if (provider != null && !provider.optString("id").isEmpty()) {
                        providerIds.add(provider.optString("id"));
                        providerNames.add(provider.optString("name"));
                        if (provider.optString("id").equals(story.optString("default_provider_id"))) {
                            providerNames.set(0, "自动 · " + provider.optString("name"));
                        }
                    }
                }
            }
            final Spinner service = spinner(themed, "对话服务商", providerNames);
            if (settings != null) {
                // A stored provider that is not in the list falls back to automatic selection.
                service.setSelection(Math.max(0, providerIds.indexOf(settings.optString("provider_id"))));
                panel.addView(service, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                copy(panel, "使用自定义聊天 API 的人设仍优先使用自己的配置。", 13);
            }
            panel.addView(text(themed, "人物画风", 14,
                readable(p.text, p.bg), true));
            final ArrayList<String> artStyles = new ArrayList<>();
            for (String label : ART_LABELS) {
                artStyles.add(label);
            }
            final Spinner art = spinner(themed, "人物画风", artStyles);
            // ART_IDS and ART_LABELS are parallel, so a spinner position maps straight to a stored
            // id. An unknown stored style leaves the spinner at its first entry.
            for (int index = 0; index < ART_IDS.length; index++) {
                if (ART_IDS[index].equals(prefs.getString("story_art_style", "original"))) {
                    art.setSelection(index);
                }
            }
            panel.addView(art, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            copy(panel, "没有对应角色图时使用普通聊天外观；内心文字不朗读。", 13);
            if (settings != null) {
                final String mainVoice = story.optString("main_voice");
                heading(panel, "角色音色", 17);
                if (story.optBoolean("uses_persona_voice", !mainVoice.isEmpty())) {
                    copy(panel, "主角色 · " + (mainVoice.isEmpty() ? "未设置" : mainVoice)
                        + "（在人设音色设置中修改）", 14);
                }
                final JSONArray cast = array(story, "cast");
                for (int index = 0; index < cast.length(); index++) {
                    final JSONObject voiceCast = cast.optJSONObject(index);
                    if (voiceCast == null) {
                        continue;
                    }
                    final Button voiceButton = button(themed, p,
                        voiceLabel(voiceCast), false, null);
                    voiceButton.setOnClickListener(view -> openVoicePicker(
                        story, voiceCast, voiceButton, story, currentStamp));
                    gap(panel, voiceButton, 6);
                }
            }
            final TextView status = text(themed, "", 13,
                readable(p.text, p.bg), false);
            status.setVisibility(View.GONE);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            panel.addView(status);
            final ScrollView scroll = new ScrollView(themed);
            scroll.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final AlertDialog settingsDialog = alert()
                .setTitle("世界书设置")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
            this.settingsDialog = settingsDialog;
            // Clears the field only if it still points to this dialog, so dismissing an older
            // dialog never drops a newer one.
            settingsDialog.setOnDismissListener(dialog -> {
                if (this.settingsDialog == settingsDialog) {
                    this.settingsDialog = null;
                }
            });
            showAlert(settingsDialog);
            settingsDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // The positive button's listener is replaced after showAlert because getButton
                    // returns null before the dialog is shown. Replacing it also stops the dialog
                    // from closing by itself, so it stays open while the save is in flight and can
                    // show an error.
                    final int selectedArt = Math.max(0, art.getSelectedItemPosition());
                    // Without story playback settings, only the local art style is saved, and no
                    // request is made.
                    if (settings == null) {
                        prefs.edit().putString("story_art_style", ART_IDS[selectedArt]).apply();
                        settingsDialog.dismiss();
                        return;
                    }
                    view.setEnabled(false);
                    settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                    panel.setEnabled(false);
                    status.setText("正在保存…");
                    status.setVisibility(View.VISIBLE);
                    final boolean savingSound = sound.isChecked();
                    // Voice playback stops as soon as saving starts with sound off, before the
                    // server answers.
                    if (!savingSound) {
                        stopRoundVoice();
                    }
                    api.post(chatPath(settingsPerson, "/settings"), json(
                        "sound", savingSound,
                        "background", background.isChecked(),
                        "provider_id", providerIds.get(Math.max(
                            0, service.getSelectedItemPosition())),
                        "binding_revision", story.optInt("binding_revision")
                    ), response -> {
                        // A reply for an earlier screen state is ignored. The art style is written
                        // only after the server accepts the save, so a failed save leaves both
                        // settings unchanged.
                        if (!current(currentStamp)) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            prefs.edit().putString(
                                "story_art_style", ART_IDS[selectedArt]).apply();
                            applyPlayback(response.data);
                            settingsDialog.dismiss();
                            return;
                        }
                        // On failure the controls are re-enabled only if this dialog is still the
                        // live one. A dismissed or replaced dialog is left alone.
                        if (this.settingsDialog != settingsDialog) {
                            return;
                        }
                        view.setEnabled(true);
                        settingsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                        panel.setEnabled(true);
                        status.setText(response.message("保存失败，请重试"));
                    });
                });
        }

        private void applyPlayback(JSONObject result) {
            final JSONObject updated = result.optJSONObject("playback");
            if (updated == null) {
                return;
            }
            playback = updated;
            // Playback that is already running stops when the updated settings turn sound off.
            if (!soundEnabled()) {
                stopRoundVoice();
            }
            // Copies the new settings into the running play and refreshes the speaker display. The
            // same result is then passed on to the managing host's story screen.
            final JSONObject play = activePlay == null ? null : activePlay.optJSONObject("run");
            if (play != null) {
                put(play, "playback", playback);
                showSpeaker(settingsPerson, play, activeSpeaker);
            }
            if (managementHost != null && managementHost.story != null) {
                managementHost.story.applyPlayback(result);
            }
        }

        private String voiceLabel(JSONObject character) {
            final String voice = character.optString("voice_name");
            // profile_id 0 means no voice was picked for this character. Any voice_name then shown
            // is the automatic choice.
            return character.optString("name", "角色") + " · " + (character.optInt("profile_id") == 0
                ? (voice.isEmpty() ? "使用默认音色" : "自动：" + voice)
                : voice);
        }

        private void openVoicePicker(JSONObject story, JSONObject character, Button target,
                JSONObject catalog, int currentStamp) {
            // Opens only while this screen's settings dialog is showing, and only when no other
            // picker is open.
            if (!current(currentStamp)
                || settingsDialog == null
                || !settingsDialog.isShowing()
                || voicePicker != null) {
                return;
            }
            final JSONArray voices = array(catalog, "voices");
            final ArrayList<String> labels = new ArrayList<>();
            final ArrayList<Integer> ids = new ArrayList<>();
            labels.add("使用默认音色");
            // labels and ids are parallel lists. Id 0 means the default voice and id -1 means load
            // the next page. A profile_id missing from ids yields -1, so no row starts checked.
            ids.add(0);
            for (int index = 0; index < voices.length(); index++) {
                final JSONObject voice = voices.optJSONObject(index);
                if (voice != null && voice.optInt("id") > 0) {
                    labels.add(voice.optString("display_name"));
                    ids.add(voice.optInt("id"));
                }
            }
            final int nextVoiceAfter = catalog.optInt("next_after", 0);
            if (nextVoiceAfter > 0) {
                // A negative id marks the entry that loads the next page of voices.
                labels.add("更多音色…");
                ids.add(-1);
            }
            final AlertDialog picker = alert()
                .setTitle(character.optString("name") + "的音色")
                .setSingleChoiceItems(labels.toArray(new String[0]),
                    ids.indexOf(character.optInt("profile_id")), null)
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", null)
                .create();
            voicePicker = picker;
            picker.setOnDismissListener(dialog -> {
                if (voicePicker == picker) {
                    voicePicker = null;
                }
            });
            showAlert(picker);
            final Button apply = picker.getButton(DialogInterface.BUTTON_POSITIVE);
            apply.setOnClickListener(view -> {
                final int checked = picker.getListView().getCheckedItemPosition();
                // With nothing checked, the click does nothing.
                if (checked < 0) {
                    return;
                }
                final int profileId = ids.get(checked);
                view.setEnabled(false);
                if (profileId < 0) {
                    // The next page is requested with next_after as the cursor. Its response
                    // becomes the catalog for a fresh picker.
                    api.get(chatPath(settingsPerson, "/settings")
                        + "&after=" + nextVoiceAfter, response -> {
                            if (current(currentStamp) && voicePicker == picker) {
                                if (!response.isSuccessful()) {
                                    view.setEnabled(true);
                                    toast(response.message("无法读取更多音色"));
                                    return;
                                }
                                voicePicker = null;
                                picker.dismiss();
                                openVoicePicker(story, character, target, response.data, currentStamp);
                                return;
                            }
                        });
                    return;
                }
                api.put("/api/story-worlds/books/"
                    + Uri.encode(story.optString("book_id")) + "/" + story.optInt("version")
                    + "/voices", json(
                        "speaker", character.optString("id"),
                        "profile_id", profileId), response -> {
                        if (current(currentStamp) && voicePicker == picker) {
                            if (!response.isSuccessful()) {
                                view.setEnabled(true);
                                toast(response.message("保存音色失败"));
                                return;
                            }
                            put(character, "profile_id", profileId);
                            // Choosing the default voice clears voice_name. Otherwise the chosen
                            // row's label is stored, and the button text is rebuilt from the
                            // updated entry.
                            put(character, "voice_name",
                                profileId == 0 ? "" : labels.get(checked));
                            target.setText(voiceLabel(character));
                            picker.dismiss();
                        }
                    });
            });
        }

        private void clearStoryBackground() {
            // Keeps only the topmost child, which holds the screen content.
            while (window.getChildCount() > 1) {
                window.getChildAt(0).animate().cancel();
                window.removeViewAt(0);
            }
            storyBackground = null;
            visibleArt = "";
            root.setBackgroundColor(embedded != null ? Color.TRANSPARENT : p.bg);
            window.setBackgroundColor(embedded != null ? Color.TRANSPARENT : p.bg);
        }

        private JSONObject speakerArtwork(JSONObject play, String speaker) {
            // Resolution order: a per-speaker portrait object; then a plain string under
            // cast_portraits, treated as cg art; then the scene portraits, but only for an empty
            // speaker, for narrator when there is no scene cast, or for the scene cast speaker
            // itself.
            final JSONObject specific = play.optJSONObject("cast_portraits") == null
                ? null
                : play.optJSONObject("cast_portraits").optJSONObject(speaker);
            JSONObject resolved = specific;
            if (resolved == null && play.optJSONObject("cast_portraits") != null) {
                final String legacy = safeCastArt(
                    play.optJSONObject("cast_portraits").optString(speaker));
                if (!legacy.isEmpty()) {
                    resolved = json("cg", legacy);
                }
            }
            final String sceneCast = play.optString("scene_cast");
            final boolean explicitNarrator = "narrator".equals(speaker)
                && sceneCast.isEmpty();
            return resolved != null ? resolved : (speaker.isEmpty() || explicitNarrator
                || speaker.equals(sceneCast)) ? play.optJSONObject("scene_portraits") : null;
        }

        private String defaultArtwork(JSONObject portraits) {
            if (portraits == null) {
                return "";
            }
            // Used for the original style and as a fallback: the first non-empty entry among cg,
            // guoman and 2d.
            final String[] styles = {"cg", "guoman", "2d"};
            for (String style : styles) {
                final String art = portraits.optString(style);
                if (!art.isEmpty()) {
                    return art;
                }
            }
            return "";
        }

        private void applyStoryBackground() {
            // Each call takes a new request number. loadStoryBackground drops any result whose
            // number is no longer current, so only the latest request can change the background.
            final int request = ++backgroundRequest;
            final String specificRoot = backgroundPersona.isEmpty()
                ? ""
                : "/api/personas/" + Uri.encode(backgroundPersona)
                    + "/background?variant=portrait&poster=1";
            final String selectedArt = prefs.getString("story_art_style", "original");
            String resolvedArtwork = safeCastArt("original".equals(selectedArt)
                ? defaultArtwork(scenePortraits)
                : scenePortraits == null ? "" : scenePortraits.optString(selectedArt));
            if (resolvedArtwork.isEmpty()) {
                resolvedArtwork = safeCastArt(defaultArtwork(scenePortraits));
            }
            // With a persona set, the persona background endpoint wins. Imported art is used only
            // for the cg, guoman or 2d styles, and only when personaPortraits holds exactly the
            // expected art path for that style.
            if (!specificRoot.isEmpty()) {
                final String imported = personaPortraits == null
                    ? ""
                    : personaPortraits.optString(selectedArt);
                final String importedRoot = "/api/story-worlds/personas/"
                    + Uri.encode(backgroundPersona) + "/art/" + selectedArt;
                resolvedArtwork = selectedArt.matches("cg|guoman|2d")
                    && importedRoot.equals(imported)
                        ? importedRoot
                        : specificRoot;
            }
            requestedArt = resolvedArtwork;
            backgroundLoading = false;
            if (!backgroundEnabled() || requestedArt.isEmpty()) {
                requestedArt = "";
                clearStoryBackground();
                return;
            }
            // The image already on screen is kept rather than cleared and faded in again.
            if (requestedArt.equals(visibleArt)) {
                return;
            }
            clearStoryBackground();
            backgroundLoading = true;
            // If the first image fails to load, the persona endpoint is tried as a fallback. It is
            // empty when there is no persona.
            final String fallback = specificRoot;
            loadStoryBackground(requestedArt, fallback, stamp, request);
        }

        private void loadStoryBackground(String art, String fallback, int currentStamp, int request) {
            api.loadDrawable(art, background -> {
                if (!current(currentStamp) || backgroundRequest != request) {
                    return;
                }
                // A failed load retries once with the fallback, which is passed an empty fallback
                // of its own so there is no second retry. A fallback that is already visible is
                // left in place.
                if (background == null) {
                    if (!fallback.isEmpty() && !fallback.equals(art)
                        && !fallback.equals(visibleArt)) {
                        loadStoryBackground(fallback, "", currentStamp, request);
                    } else {
                        backgroundLoading = false;
                        if (fallback.isEmpty() || !fallback.equals(visibleArt)) {
                            clearStoryBackground();
                        }
                    }
                    return;
                }
                backgroundLoading = false;
                final ImageView previous = storyBackground;
                // Trims the window to at most the previous background plus the topmost content
                // view, so that rapid reloads never stack more than one fading image.
                while (window.getChildCount() > 2) {
                    window.getChildAt(0).animate().cancel();
                    window.removeViewAt(0);
                }
                if (previous != null) {
                    previous.animate().cancel();
                    previous.setAlpha(0.42f);
                }
                final ImageView next = new ImageView(a);
                storyBackground = next;
                visibleArt = art;
                next.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                next.setScaleType(ImageView.ScaleType.CENTER_CROP);
                next.setImageDrawable(background);
                final boolean animate = ValueAnimator.areAnimatorsEnabled();
                // The moment the new image finishes fading in: 220 ms from now, or at once when
                // system animations are off.
                portraitVisibleAt = SystemClock.uptimeMillis() + (animate ? 220 : 0);
                next.setAlpha(animate ? 0f : 0.42f);
                // The new image goes at index 1, between the previous background and the content,
                // when there is a previous one. Otherwise it goes at index 0, beneath the content.
                window.addView(next, previous == null ? 0 : 1,
                    new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The window keeps the palette colour behind the 0.42-alpha image, and root turns
                // transparent so the image shows through the content.
                window.setBackgroundColor(p.bg);
                root.setBackgroundColor(Color.TRANSPARENT);
                if (animate) {
                    next.animate().alpha(0.42f).setDuration(220).start();
                    if (previous != null) {
                        previous.animate().alpha(0f).setDuration(220)
                            .withEndAction(() -> {
                                // The faded view is removed only if a later load has not made it
                                // the current background again.
                                if (previous != storyBackground) {
                                    window.removeView(previous);
                                }
                            }).start();
                    }
                } else if (previous != null) {
                    window.removeView(previous);
                }
            });
        }

        private void discovery(JSONArray genres) {
            // Slot 0 is every theme, with an empty id. If the current genre is not found, that
            // slot starts checked, and genreName is left empty when it is chosen.
            final String[] names = new String[genres.length() + 1];
            final String[] ids = new String[names.length];
            names[0] = "全部主题";
            ids[0] = "";
            int checked = 0;
            for (int index = 1; index < names.length; index++) {
                final JSONObject item = genres.optJSONObject(index - 1);
                names[index] = item == null ? "" : item.optString("name");
                ids[index] = item == null ? "" : item.optString("id");
                if (genre.equals(ids[index])) {
                    checked = index;
                }
            }
            showAlert(alert()
                .setTitle("按主题探索")
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    genre = ids[which];
                    genreName = which == 0 ? "" : names[which];
                    resetLibrary();
                })
                .setNegativeButton("取消", null)
                .create());
        }

        private void filter(JSONArray options) {
            if (options.length() == 0) {
                error("暂时没有可筛选的标签");
                return;
            }
            final String[] names = new String[options.length()];
            final boolean[] checked = new boolean[names.length];
            for (int index = 0; index < names.length; index++) {
                names[index] = options.optString(index);
                checked[index] = tags.contains(names[index]);
            }
            // Choices are made on a copy, so cancelling leaves the active tags untouched. Clear
            // takes effect at once.
            final LinkedHashSet<String> selected = new LinkedHashSet<>(tags);
            showAlert(alert()
                .setTitle("标签筛选 · 同时匹配")
                .setMultiChoiceItems(names, checked, (dialog, which, value) -> {
                    // At most 10 tags at once. A row ticked beyond that is unticked again.
                    if (value && selected.size() >= 10) {
                        checked[which] = false;
                        ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        toast("最多同时选择 10 个标签");
                    } else if (value) {
                        selected.add(names[which]);
                    } else {
                        selected.remove(names[which]);
                    }
                })
                .setNeutralButton("清空", (dialog, which) -> {
                    tags.clear();
                    resetLibrary();
                })
                .setNegativeButton("取消", null)
                .setPositiveButton("应用", (dialog, which) -> {
                    tags.clear();
                    tags.addAll(selected);
                    resetLibrary();
                })
                .create());
        }
        /**
         * A null book yields an empty View. With reflow the card stacks a full-width cover above
         * the text. Otherwise it puts a 100dp column holding an 86dp cover beside the text.
         */
        private View card(JSONObject w, boolean reflow) {
            if (w == null) return new View(a);
            GlowCard c = new GlowCard(a, p); c.setOrientation(reflow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            padding(c, a, reflow ? 0 : 10, reflow ? 0 : 10, reflow ? 0 : 10, reflow ? 2 : 10);
            FrameLayout art = coverArt(w, reflow ? 0 : 86); c.addView(art, new LinearLayout.LayoutParams(reflow ? FrameLayout.LayoutParams.MATCH_PARENT : dp(a, 100), LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout copy = column(a); padding(copy, a, 12, 5, 10, 6); c.addView(copy, new LinearLayout.LayoutParams(reflow ? FrameLayout.LayoutParams.MATCH_PARENT : 0, LinearLayout.LayoutParams.WRAP_CONTENT, reflow ? 0 : 1));
            TextView eyebrow = text(a, w.optString("category"), 11, p.primary, true); eyebrow.setMaxLines(1); copy.addView(eyebrow);
            TextView title = text(a, w.optString("title"), reflow ? 16 : 18, p.text, true); title.setMaxLines(reflow ? 2 : 1); title.setEllipsize(TextUtils.TruncateAt.END); copy.addView(title);
            TextView about = text(a, w.optString("description"), 12, p.muted, false); about.setMaxLines(2); about.setEllipsize(TextUtils.TruncateAt.END); copy.addView(about);
            // cast_count falls back to the length of reviewed_cast. For 3 identities, 5 roles and
            // 2 endings, the line reads "3 种身份 · 5 位角色 · 2 个结局". Zero counts are left out, and
            // open-ended books show "开放故事".
            int choices = array(w, "identity_options").length(), roles = w.optInt("cast_count", array(w, "reviewed_cast").length());
            copy(copy, (choices > 0 ? choices + " 种身份 · " : "") + (roles > 0 ? roles + " 位角色 · " : "") + ("open".equals(w.optString("ending_mode")) ? "开放故事" : w.optInt("endings_count") + " 个结局"), 12);
            if (featured(w)) markFeatured(c); c.setFocusable(true); c.setOnClickListener(v -> { remember(); if (onlyPersona != null) WorldbookBinding.choose(this, onlyPersona, w, afterSelection, null); else details(w, rect(v), () -> library(true)); }); return c;
        }
        private FrameLayout coverArt(JSONObject w, int fixedDp) {
            FrameLayout holder = new FrameLayout(a); padding(holder, a, 6, 6, 6, 7);
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{p.panel, p.glass}); bg.setCornerRadius(dp(a, 13)); holder.setBackground(bg);
            ImageView art = cover(w, fixedDp); holder.addView(art, new FrameLayout.LayoutParams(fixedDp > 0 ? dp(a, fixedDp) : FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The 11 colour stops are spread evenly across the width. Only the first tenth goes
            // from dark to light, and everything from 20% onward is transparent.
            art.setForeground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x53000000, 0x33ffffff, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
            art.setElevation(dp(a, 2)); return holder;
        }

        private ImageView cover(JSONObject w, int fixedDp) {
            // Portrait 3:4 cover, capped at fixedDp when one is given.
            ImageView art = new ImageView(a) { @Override protected void onMeasure(int widthSpec, int heightSpec) { int width = MeasureSpec.getSize(widthSpec); if (fixedDp > 0) width = Math.min(width, dp(Screen.this.a, fixedDp)); super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(width * 4f / 3f), MeasureSpec.EXACTLY)); } };
            art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            GradientDrawable round = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{p.glass, p.panel, p.bg}); round.setCornerRadius(dp(a, 12));
            art.setBackground(round); art.setClipToOutline(true); art.setImageDrawable(new Placeholder(p));
            // Only covers with a non-empty path are queued. The others keep the placeholder.
            String path = bookCover(w); if (!path.isEmpty()) covers.add(new Cover(art, path));
            return art;
        }
        private static String bookCover(JSONObject w) {
            return WorldbookCoverArt.path(w);
        }
        /**
         * Starts loading only the covers that are attached, shown and at least partly on screen,
         * and each cover at most once. Covers further down stay on their placeholder until a later
         * call finds them visible.
         */
        private void loadCovers() {
            for (Cover cover : covers) {
                if (cover.requested || !cover.view.isShown() || !cover.view.getLocalVisibleRect(new Rect())) continue;
                cover.requested = true; int runToken = stamp; String sessionKey = api.worldbookSessionKey();
                api.loadDrawable(cover.path, drawable -> {
                    // The stamp and session key are read before the request. A result that arrives
                    // after the screen was rebuilt or the session changed is dropped, and so is a
                    // null drawable.
                    if (WorldbookWorkspaceUi.alive(this, runToken, sessionKey) && drawable != null) {
                        WorldbookWorkspaceUi.showImage(cover.view, drawable);
                    }
                });
            }
        }

        /**
         * Only the unarchived "earth-online" book gets the featured treatment.
         */
        private boolean featured(JSONObject w) { return "earth-online".equals(w.optString("id")) && !w.optBoolean("archived"); }
        private void markFeatured(GlowCard c) { c.featured = true; featuredCards.add(c); }
        Dialog homeSearchDialog() { return dialog; }
        private void openDetails(JSONObject w, Runnable again) { details(w, null, again); }

        void renderPersonalHero(JSONObject w, Rect from, Runnable again) {
            fresh("世界书详情", again);
            GlowCard hero = new GlowCard(a, p); hero.setOrientation(LinearLayout.VERTICAL); padding(hero, a, 13, 13, 13, 14);
            hero.addView(coverArt(w, 180), new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            copy(hero, w.optString("category") + "  /  " + ("personal".equals(w.optString("source")) ? "私人世界书" : "内置世界书"), 13);
            heading(hero, w.optString("title"), 28);
            if (w.optBoolean("archived") || revised(w)) copy(hero, editionLabel(w), 13);
            copy(hero, w.optString("description"), 15);
            if (w.optInt("start_chapter") > 0) heading(hero, "从第 " + w.optInt("start_chapter") + " 章【故事段】开始这个故事", 17);
            int cast = w.optInt("cast_count", array(w, "reviewed_cast").length());
            copy(hero, w.optInt("nodes_count") + " 章 · " + (cast > 0 ? cast + " 位角色 · " : "")
                    + ("open".equals(w.optString("ending_mode")) ? "开放故事" : w.optInt("endings_count") + " 个结局")
                    + " · " + w.optInt("characters") + " 汉字", 13);
            JSONArray tags = array(w, "tags"); StringBuilder line = new StringBuilder();
            // Tags are joined with three spaces. For example, ["a","b"] becomes "#a   #b".
            for (int i = 0; i < tags.length(); i++) line.append(i > 0 ? "   " : "").append("#").append(tags.optString(i));
            copy(hero, line.toString(), 13); gap(body, hero, 12);
            JSONArray identities = array(w, "identity_options");
            if (identities.length() > 0) {
                LinearLayout box = section(); heading(box, identities.length() + " 种身份 · 不同剧情", 17);
                for (int i = 0; i < identities.length(); i++) {
                    JSONObject option = identities.optJSONObject(i);
                    if (option != null) { heading(box, option.optString("name"), 15); copy(box, option.optString("overview"), 13); }
                }
                gap(body, box, 10);
            }
            // The returning flag makes back collapse the hero only once, even if it is triggered
            // repeatedly.
            if (featured(w)) markFeatured(hero); back = () -> { if (returning) return; returning = true; collapse(hero, from, again); };
            bar.getChildAt(0).setOnClickListener(v -> back.run()); expand(hero, from);
            // When expanding from a tapped card, covers are loaded after the 235 ms animation,
            // because loadCovers skips views that are not yet shown. Without a source rect they
            // load at once.
            int token = stamp; scroll.postDelayed(() -> { if (current(token)) loadCovers(); }, from == null ? 0 : 235);
        }
        private void startBookChat(JSONObject w, Runnable returnToList) {
            launchBookChat(w, "", returnToList);
        }

        private void startBookChatAgain(JSONObject w, Runnable returnToList) {
            launchBookChat(w, "", returnToList);
        }

        private void rosterOrReplace(String removeUsername, JSONObject w, Runnable f) {
            // A null username opens the persona list at page 1 with an empty query. Otherwise the
            // given persona goes straight to replacement.
            if (removeUsername == null) roster(w, "", 1, f);
            else chooseReplacement(removeUsername, w, f, "当前人设");
        }

        private void loadPrivateBookDetails(JSONObject book, LinearLayout cast, LinearLayout actions, Runnable again) {
            int token = stamp; cast.removeAllViews(); loading(cast, "正在读取参与角色…");
            String bookId = book.optString("id");
            // The id is URL-encoded and followed by the version. For example, "my book" at version
            // 2 becomes "my%20book/2".
            String id = Uri.encode(bookId) + "/" + book.optInt("version");
            api.get("/api/story-worlds/books/" + id, r -> {
                if (!current(token)) return;
                JSONObject data = r.data.optJSONObject("book");
                if (r.isSuccessful() && data != null) {
                    renderBookCast(cast, data);
                    // The edit action is offered only when the server marks the book editable and
                    // the format is "chapters-v1".
                    if (data.optBoolean("editable") && "chapters-v1".equals(data.optString("format"))) {
                        gap(actions, NativeStoryWorld.button(a, p, "编辑自己创作的世界书", false,
                                () -> editPrivateBook(bookId, book.optInt("version"), again)), 4);
                    }
                    return;
                }
                cast.removeAllViews(); copy(cast, "未能读取参与角色，请重试。", 14);
                gap(cast, NativeStoryWorld.button(a, p, "重新读取参与角色", false,
                        () -> loadPrivateBookDetails(book, cast, actions, again)), 8);
            });
        }

        private void editPrivateBook(String bookId, int version, Runnable returnToList) {
            // busy blocks a second draft request while one is pending.
            if (busy) return;
            busy = true; int token = stamp; error("正在读取创作草稿…");
            api.get("/api/story-worlds/private-library/" + Uri.encode(bookId) + "/" + version, r -> {
                if (!current(token)) return; busy = false; error("");
                if (!r.isSuccessful()) { error(r.message("无法打开创作草稿，请刷新书架后重试。")); return; }
                JSONObject draft = r.data.optJSONObject("draft");
                // A false return means the draft cannot be edited here. After a save, the details
                // reopen only if the screen is still current.
                if (!NativeStoryWorld.openPrivateAuthor(a, api, draft, r.data.optJSONArray("cast_media"),
                        bookId, version, r.data.optLong("account_id"), saved -> {
                    if (current(token)) details(saved, null, returnToList);
                })) error("这本世界书目前无法在此编辑。");
            });
        }

        /**
         * Does nothing when the cast has no id, a picker is already open, a page is still loading,
         * or the owning dialog has closed. This keeps repeated taps from stacking pickers.
         */
        private void bookVoicePicker(JSONObject book, JSONObject cast, int after, AlertDialog ownerDialog, Runnable refresh) {
            int runToken = stamp; String speaker = cast.optString("id"); if (speaker.isEmpty() || voicePicker != null || bookVoiceLoading || !ownerDialog.isShowing()) return;
            String voiceUrl = "/api/story-worlds/books/" + Uri.encode(book.optString("id")) + "/" + book.optInt("version") + "/voices";
            bookVoiceLoading = true;
            api.get(voiceUrl + "?after=" + after, r -> {
                // The loading flag is cleared only after the stamp check passes. The owner dialog
                // and picker are checked again because either may have changed while the request
                // was running.
                if (!current(runToken)) return; bookVoiceLoading = false; if (!ownerDialog.isShowing() || voicePicker != null) return;
                if (!r.isSuccessful()) { toast(r.message("无法加载角色音色")); return; }
                JSONArray voices = array(r.data, "voices"); JSONObject savedMap = r.data.optJSONObject("preferences"); int savedProfile = savedMap == null ? 0 : savedMap.optInt(speaker);
                // Index 0 is always "default voice" with id 0, so no saved profile means row 0 is
                // checked. The labels and ids lists stay parallel, so a checked position maps
                // directly to ids.get(position).
                int checked = savedProfile == 0 ? 0 : -1; ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> ids = new ArrayList<>();
                labels.add("使用默认音色"); ids.add(0);
                for (int i = 0; i < voices.length(); i++) {
                    JSONObject voice = voices.optJSONObject(i); if (voice == null) continue; int profileId = voice.optInt("id");
                    if (profileId <= 0) continue; if (savedProfile == profileId) checked = ids.size();
                    labels.add(voice.optString("display_name", "音色 " + profileId)); ids.add(profileId);
                }
                // A saved voice missing from this page is kept as an extra choice.
                if (checked < 0) { checked = ids.size(); ids.add(savedProfile); labels.add("保留当前音色"); }
                int nextAfter = r.data.optInt("next_after");
                AlertDialog.Builder builder = alert().setTitle(cast.optString("name") + " · 角色声音")
                        .setSingleChoiceItems(labels.toArray(new String[0]), checked, null)
                        .setNegativeButton("取消", null).setPositiveButton("保存", null);
                // "More" appears while the server reports a next page. On the last page reached by
                // paging, the same button returns to the first page, because Math.max(0, 0)
                // requests after=0.
                if (nextAfter > 0 || after > 0) builder.setNeutralButton(nextAfter > 0 ? "更多音色" : "返回第一页", null);
                AlertDialog picker = builder.create(); voicePicker = picker;
                picker.setOnDismissListener(d -> { if (voicePicker == picker) voicePicker = null; });
                // Button listeners are attached only after the dialog is shown, because getButton
                // has nothing to return before that. Replacing the builder's null listeners also
                // keeps a tap from dismissing the picker on its own.
                showAlert(picker); if (nextAfter > 0 || after > 0) {
                    // voicePicker is cleared before dismiss so the recursive call gets past the
                    // "picker already open" guard. It cannot wait for the dismiss listener.
                    picker.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { voicePicker = null; picker.dismiss();
                        bookVoicePicker(book, cast, Math.max(0, nextAfter), ownerDialog, refresh); });
                }
                picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    // A position below zero means no row is checked, so nothing is saved.
                    int position = picker.getListView().getCheckedItemPosition(); if (position < 0) return;
                    // While the save is in flight, every button is disabled and the picker cannot
                    // be cancelled. A failed save turns them all back on.
                    v.setEnabled(false); picker.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    Button skip = picker.getButton(AlertDialog.BUTTON_NEUTRAL); if (skip != null) skip.setEnabled(false); picker.setCancelable(false);
                    api.put(voiceUrl, NativeStoryWorld.json(new Object[]{"speaker", speaker, "profile_id", ids.get(position)}), save -> {
                        // A reply is ignored if this picker is no longer the current one, for
                        // example after paging replaced it.
                        if (!current(runToken) || voicePicker != picker) return;
                        if (save.isSuccessful()) { picker.dismiss(); toast("角色声音已保存"); refresh.run(); return; }
                        picker.setCancelable(true); v.setEnabled(true); picker.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        if (skip != null) skip.setEnabled(true); toast(save.message("保存音色失败，请重试"));
                    });
                });
            });
        }

        private void renderBookCast(LinearLayout host, JSONObject book) {
            host.removeAllViews(); castStrip(host, book, array(book, "reviewed_cast"), null);
        }

        private void roster(JSONObject w, String query, int page, Runnable f) {
            fresh("替换一位主要角色", f);
            copy(body, "可选：只在此替换版会话生效，保留原剧情规则和其他角色。原版存档不变。", 14);
            LinearLayout search = row(a); padding(search, a, 16, 0, 16, 8);
            // Each search restarts at page 1 with the trimmed query.
            EditText box = edit(a, p, "搜索我创建的人设", 80, false); box.setText(query); box.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The search row is inserted at index 1 of root, so it sits between the first child
            // and the rest of the screen.
            search.addView(box, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); Runnable run = () -> {
                hideKeys(box); roster(w, box.getText().toString().trim(), 1, f);
            };
            // Only the IME search action triggers a search. Other editor actions are passed on.
            box.setOnEditorActionListener((v, action, ev) -> { if (action != EditorInfo.IME_ACTION_SEARCH) return false; run.run(); return true; });
            search.addView(button(a, p, "搜索", false, run)); root.addView(search, 1); loading(body, "正在读取人设…"); int token = stamp;
            api.get("/api/story-worlds/personas?page=" + page + "&q=" + Uri.encode(query), r -> {
                if (!current(token)) return; body.removeAllViews(); if (!r.isSuccessful()) { failure(body, r, "无法读取人设", () -> roster(w, query, page, f)); return; }
                JSONArray items = array(r.data, "items"); if (items.length() == 0) copy(body, "没有匹配的人设。可先在人设页面创建一个。", 15);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i); if (item == null) continue;
                    String id = item.optString("id");
                    String name = item.optString("name", id);
                    gap(body, button(a, p, name + "  ›", false,
                            new NativeStoryWorld$Screen$RosterRunnable(this, id, w, query, page, f, name)), 8);
                }
                LinearLayout pager = row(a);
                if (page > 1) pager.addView(button(a, p, "上一页", false, () -> roster(w, query, page - 1, f)));
                if (r.data.optBoolean("has_more")) pager.addView(button(a, p, "下一页", false, () -> roster(w, query, page + 1, f)));
                body.addView(pager);
            });
        }

        void chooseReplacementThenRoster(String personaUsername, JSONObject w, String query, int page,
                Runnable f, String preferredName) {
            // After a replacement, the user returns to the same query and page.
            chooseReplacement(personaUsername, w, () -> roster(w, query, page, f), preferredName);
        }

        void switchToRevision(
                String persona,
                Runnable after,
                JSONObject binding,
                JSONObject book
        ) {
            if (this.busy) return;
            this.busy = true;
            int expected = this.stamp;
            this.error("正在读取修订版…");
            this.api.get(
                    "/api/story-worlds/books/"
                            + Uri.encode(book.optString("id"))
                            + "/"
                            + book.optInt("latest_version"),
                    response -> {
                        // Busy is cleared before confirmBinding is called, because confirmBinding
                        // returns early while busy is set. The fetched revision is passed with no
                        // persona name, so the dialog says "当前人设".
                        if (!this.current(expected)) return;
                        this.busy = false;
                        this.error("");
                        JSONObject revision =
                                response.data.optJSONObject("book");
                        if (!response.isSuccessful() || revision == null) {
                            this.error(response.message("无法读取修订版，请重试"));
                            return;
                        }
                        this.confirmBinding(
                                persona,
                                revision,
                                after,
                                null,
                                binding
                        );
                    });
        }

        private void chooseReplacement(
                String persona,
                JSONObject book,
                Runnable after,
                String personaLabel
        ) {
            // Only the busy flag is checked here. Launching happens only after the replacement is
            // confirmed.
            if (this.busy) return;
            this.confirm(
                    "使用「" + personaLabel + "」游玩",
                    "只替换这本书开场的一位主要角色。其剧情身份和推进规则不变，其他角色与原版存档不受影响。",
                    "打开替换版",
                    () -> launchBookChat(book, persona, after)
            );
        }

        private void bind(
                String persona,
                JSONObject book,
                Runnable after,
                String personaName
        ) {
            // The stamp is read before the busy check. A request that is refused never uses it.
            int expected = this.stamp;
            if (this.busy) return;
            this.busy = true;
            this.error("正在核对当前绑定…");
            this.api.get(
                    this.personPath(persona) + "/binding",
                    response -> {
                        // The response is ignored if the screen has been redrawn since the
                        // request. Busy has to be false again before confirmBinding runs its own
                        // busy check.
                        if (!this.current(expected)) return;
                        this.busy = false;
                        this.error("");
                        JSONObject binding =
                                response.data.optJSONObject("binding");
                        if (!response.isSuccessful() || binding == null) {
                            this.error(
                                    response.message(
                                            "无法获取绑定，请重试"));
                            return;
                        }
                        this.confirmBinding(
                                persona,
                                book,
                                after,
                                personaName,
                                binding
                        );
                    });
        }

        private void confirmBinding(
                String persona,
                JSONObject book,
                Runnable after,
                String personaName,
                JSONObject binding
        ) {
            // Confirming for the edition that is already bound skips the dialog and goes straight
            // back into play. Callers must clear busy first, or this returns without doing
            // anything.
            if (this.busy) return;
            JSONObject currentBook = binding.optJSONObject("book");
            if (NativeStoryWorld.sameEdition(currentBook, book)) {
                this.clearPicker();
                this.play(persona, after);
                return;
            }
            String target =
                    personaName == null
                            ? "当前人设"
                            : personaName;
            boolean archived =
                    book != null && book.optBoolean("archived");
            // Titles and bodies are chosen in the same order: no book means unbinding, then
            // archived, then revised, then first binding, and otherwise switching books.
            String title =
                    book == null
                            ? "解除剧情世界书？"
                            : archived
                                    ? "继续旧版存档？"
                                    : "绑定《" + book.optString("title") + "》？";
            String body =
                    book == null
                            ? "会退出世界书模式，已保存的进度不会删除。"
                            : archived
                                    ? "将继续《"
                                    + book.optString("title")
                                    + "》的"
                                    + NativeStoryWorld.editionLabel(book)
                                    + "存档。其他版本的进度不会受影响。"
                                    : NativeStoryWorld.revised(book)
                                    ? "将绑定《"
                                    + book.optString("title")
                                    + "》"
                                    + NativeStoryWorld.editionLabel(book)
                                    + "。修订版使用独立存档，不继承或覆盖旧版进度；如已有修订版存档，会继续上一次进度。你可以随时从「剧情存档」返回旧版。"
                                    : currentBook == null
                                    ? "绑定给「"
                                    + target
                                    + "」后可选择进入剧情。"
                                    : "「"
                                    + target
                                    + "」当前绑定《"
                                    + currentBook.optString("title")
                                    + "》。换书不会删除已有存档。";
            // The stamp is taken when the dialog opens, not when it is confirmed. A confirmation
            // that arrives after the screen has moved on is dropped.
            int expected = this.stamp;
            this.confirm(
                    title,
                    body,
                    book == null ? "解除绑定" : "确认绑定",
                    () -> {
                        if (!this.current(expected) || this.busy) return;
                        this.busy = true;
                        this.error("正在保存绑定…");
                        // With no book, this sends JSONObject.NULL for both book_id and version,
                        // which asks the server to remove the binding. The binding's revision is
                        // sent back exactly as it was read.
                        JSONObject payload =
                                NativeStoryWorld.json(
                                        "book_id",
                                        book == null
                                                ? JSONObject.NULL
                                                : book.optString("id"),
                                        "version",
                                        book == null
                                                ? JSONObject.NULL
                                                : book.optInt("version"),
                                        "revision",
                                        binding.optInt("revision"));
                        this.api.put(
                                this.personPath(persona)
                                        + "/binding",
                                payload,
                                response -> {
                                    if (!this.current(expected)) {
                                        return;
                                    }
                                    this.busy = false;
                                    if (!response.isSuccessful()) {
                                        this.error(
                                                response.message("未能保存绑定，请再试"));
                                        return;
                                    }
                                    this.clearPicker();
                                    // When opened from a chat host, the host's story is always
                                    // closed. Binding a book then leaves this screen and re-enters
                                    // the host. Unbinding stays here and returns to play.
                                    if (this.managementHost != null) {
                                        ChatHost host = this.managementHost;
                                        if (host.story != null) {
                                            host.story.close();
                                        }
                                        if (book != null) {
                                            this.close();
                                            host.enter(true);
                                        } else {
                                            this.play(persona, after);
                                        }
                                    } else {
                                        this.play(persona, after);
                                    }
                                });
                    }
            );
        }

        private void saves(String persona, Runnable after, int page) {
            this.fresh("剧情存档", () -> this.play(persona, after));
            this.loading(this.body, "正在读取剧情存档…");
            int expected = this.stamp;
            this.bar.addView(
                    NativeStoryWorld.button(
                            this.a,
                            this.p,
                            "刷新列表",
                            false,
                            () -> {
                                // Refresh reloads the same page and is ignored while a request is
                                // in flight.
                                if (!this.busy) this.saves(persona, after, page);
                            }));
            // The path from chatPath is expected to already carry a query string, since the page
            // is added with "&".
            this.api.get(
                    this.chatPath(persona, "/saves") + "&page=" + page,
                    response -> {
                        if (!this.current(expected)) return;
                        this.body.removeAllViews();
                        JSONObject current =
                                response.data.optJSONObject("binding");
                        if (!response.isSuccessful() || current == null) {
                            this.failure(
                                    this.body,
                                    response,
                                    "无法读取存档列表",
                                    () -> this.saves(persona, after, page));
                            return;
                        }
                        this.copy(
                                this.body,
                                "各书和各版本独立保存。切换版本不会覆盖原来的进度。",
                                14);
                        JSONArray items =
                                NativeStoryWorld.array(response.data, "items");
                        // Page 1 and later pages get different empty messages. An empty later page
                        // can happen when saves shift between requests.
                        if (items.length() == 0) {
                            LinearLayout empty = this.section();
                            this.copy(
                                    empty,
                                    page == 1 ? "暂无剧情存档，开启故事后会自动保存进度。" : "这一页暂无存档。",
                                    15);
                            this.gap(this.body, empty, 10);
                        }
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject save = items.optJSONObject(i);
                            if (save == null) continue;
                            JSONObject book =
                                    save.optJSONObject("book");
                            LinearLayout card = this.section();
                            String progress = NativeStoryWorld.storyPosition(book, save);
                            // A save whose book is missing still gets a card, but with no action
                            // button. Its version and progress stay visible.
                            if (book == null) {
                                this.heading(card, "暂不可用的存档", 18);
                                this.copy(
                                        card,
                                        "v"
                                                + save.optInt("version")
                                                + " · "
                                                + progress
                                                + "。此版本暂不可用，存档未被删除。",
                                        13);
                                this.gap(this.body, card, 10);
                                continue;
                            }
                            // A save is current when it is the same edition as the book in the
                            // binding returned alongside the list.
                            boolean isCurrent =
                                    NativeStoryWorld.sameEdition(
                                            book,
                                            current.optJSONObject(
                                                    "book"));
                            this.heading(
                                    card,
                                    book.optString("title"),
                                    18);
                            this.copy(
                                    card,
                                    NativeStoryWorld.editionLabel(book)
                                            + "　·　"
                                            + progress
                                            + (isCurrent ? "　·　当前绑定" : ""),
                                    13);
                            Button action =
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            isCurrent
                                                    ? "返回当前剧情"
                                                    : book.optBoolean("archived")
                                                    ? "继续旧版"
                                                    : "继续此存档",
                                            !isCurrent,
                                            () -> {
                                                if (this.busy) return;
                                                // The current save goes back to the host's chat, or
                                                // to play when there is no host. Any other save goes
                                                // through the rebinding dialog, using the binding
                                                // from this response.
                                                if (isCurrent
                                                        && this.managementHost != null) {
                                                    ChatHost host = this.managementHost;
                                                    this.close();
                                                    host.enter();
                                                } else if (isCurrent) {
                                                    this.play(persona, after);
                                                } else {
                                                    this.confirmBinding(persona, book, after, null, current);
                                                }
                                            });
                            card.addView(action);
                            this.gap(this.body, card, 10);
                        }
                        LinearLayout paging = NativeStoryWorld.row(this.a);
                        // 17 is Gravity.CENTER.
                        paging.setGravity(Gravity.CENTER);
                        // "Previous" appears from page 2 onward, and "next" only when the server
                        // reports has_more. The row is added only if it holds at least one button.
                        if (page > 1) {
                            paging.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "上一页",
                                            false,
                                            () -> {
                                                if (!this.busy)
                                                    this.saves(
                                                            persona,
                                                            after,
                                                            page - 1);
                                            }));
                        }
                        if (response.data.optBoolean("has_more")) {
                            paging.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "下一页",
                                            false,
                                            () -> {
                                                if (!this.busy)
                                                    this.saves(
                                                            persona,
                                                            after,
                                                            page + 1);
                                            }));
                        }
                        if (paging.getChildCount() > 0)
                            this.body.addView(paging);
                    });
        }

        void worldbookClearPicker() {
            this.clearPicker();
        }

        void worldbookStart(String session, JSONObject payload, Runnable after) {
            // Start is accepted only for the persona the story is showing, and only before the
            // active play has a run. Anything else is ignored silently.
            if (this.activePlay == null
                    || this.activePlay.optJSONObject("run") != null
                    || !session.equals(this.storyPersona)) return;
            this.progress(session, "start", payload, after);
        }

        private void leavePicker() {
            // Both fields are read before clearPicker sets them to null.
            String target = this.onlyPersona;
            Runnable back = this.afterSelection;
            this.clearPicker();
            this.play(target, back);
        }

        private void clearPicker() {
            this.onlyPersona = null;
            this.afterSelection = null;
        }

        /**
         * Picking for one persona resets the library filters to all sources, no tags and an empty
         * query before reloading.
         */
        private void selectFor(String persona, Runnable after) {
            this.onlyPersona = persona;
            this.afterSelection = after;
            this.source = "all";
            this.tags.clear();
            this.query = "";
            this.resetLibrary();
        }

        void launchWorldbookChat(String path, JSONObject payload, Runnable after) {
            if (this.closed || this.busy) return;
            int expected = this.stamp;
            // The session key is captured with the stamp. The reply is dropped if either has
            // changed by the time it arrives.
            String scope = this.api.worldbookSessionKey();
            this.busy = true;
            this.error("正在准备剧情会话…");
            this.api.post(
                    path,
                    payload,
                    response -> {
                        if (!WorldbookWorkspaceUi.alive(this, expected, scope)) return;
                        this.busy = false;
                        String session =
                                response.data.optString("persona_id");
                        // Only a persona id of "worldbook-" followed by 32 lowercase hex digits is
                        // opened. Anything else is reported as unavailable. The new session opens
                        // with an empty run id.
                        if (!response.isSuccessful()
                                || !session.matches("worldbook-[a-f0-9]{32}")) {
                            this.error(response.message("剧情会话暂时不可用，请重试。"));
                            return;
                        }
                        this.openStandalone(session, "", after);
                    });
        }

        /**
         * After must not be null. Leaving the session releases story presence and resets both
         * standalone fields to "" before after runs.
         */
        void openStandalone(String session, String runId, Runnable after) {
            this.standalonePersona = session;
            this.historyRun = runId;
            this.play(
                    session,
                    () -> {
                        this.releaseStoryPresence();
                        this.standalonePersona = "";
                        this.historyRun = "";
                        after.run();
                    });
        }

        void chatHistory(int page, Runnable after) {
            this.fresh("世界书聊天", after);
            this.loading(this.body, "正在读取聊过的世界书…");
            int expected = this.stamp;
            String scope = this.api.worldbookSessionKey();
            this.api.get(
                    "/api/story-worlds/chat-history?page=" + page,
                    response -> {
                        if (!WorldbookWorkspaceUi.alive(this, expected, scope)) return;
                        this.body.removeAllViews();
                        if (!response.isSuccessful()) {
                            this.failure(
                                    this.body,
                                    response,
                                    "聊天记录暂时无法读取",
                                    () -> this.chatHistory(page, after));
                            return;
                        }
                        JSONArray items =
                                NativeStoryWorld.array(
                                        response.data,
                                        "items");
                        if (items.length() == 0) {
                            this.copy(
                                    this.body,
                                    "还没有世界书聊天记录。发送一条剧情消息后，就可以在这里继续聊。",
                                    15);
                        }
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null) continue;
                            String persona =
                                    item.optString("persona_id");
                            String run =
                                    item.optString("run_id");
                            String title =
                                    item.optString("title", "世界书");
                            // Entries whose persona or run id fail recentChatId are skipped
                            // without a card.
                            if (!NativeStoryWorld.recentChatId(persona, run)) continue;
                            LinearLayout card =
                                    this.section();
                            this.heading(card, title, 18);
                            card.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "打开存档",
                                            true,
                                            new NativeStoryWorld$Screen$ChatHistoryRunnable(this, persona, run, page, after)));
                            this.gap(this.body, card, 8);
                        }
                        if (page > 1) {
                            this.body.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "上一页",
                                            false,
                                            () -> this.chatHistory(page - 1, after)));
                        }
                        // A missing next_page reads as 0. "Next" is shown only when the server
                        // names a page beyond this one.
                        int nextPage = response.data.optInt("next_page", 0);
                        if (nextPage > page) {
                            this.body.addView(
                                    NativeStoryWorld.button(
                                            this.a,
                                            this.p,
                                            "下一页",
                                            false,
                                            () -> this.chatHistory(nextPage, after)));
                        }
                    });
        }
        private static final int MAX_INITIAL_LOAD_RETRIES = 2;
        private static final long LOAD_RETRY_STEP_MILLIS = 450L;
        private static final long VOICE_PLAY_TIMEOUT_MILLIS = 45_000L;
        /**
         * Covers the whole path of one voice line: request, polling, download and preparation.
         * Once a clip is prepared, it is replaced by a timeout sized to the clip's duration.
         */
        private static final long VOICE_CONTEXT_TIMEOUT_MILLIS = 95_000L;
        /**
         * Upper bound on remembered command/speaker keys in `voiced`. Once the set reaches 129
         * entries, the oldest key is evicted.
         */
        private static final int VOICE_HISTORY_CAP = 128;

        /**
         * The embedded host and the standalone persona go straight to play mode. Every other
         * persona gets the binding management page instead.
         */
        void play(String settingsPerson, Runnable back) {
            if (closed) {
                return;
            }
            this.settingsPerson = settingsPerson;
            if (embedded != null
                    || settingsPerson.equals(standalonePersona)) {
                fresh("\u4e16\u754c\u4e66\u6a21\u5f0f", back);
                loading(body, "\u6b63\u5728\u8bfb\u53d6\u5267\u60c5\u5b58\u6863\u2026");
                // Every async callback below compares against this stamp. A reply that arrives
                // after the screen was refreshed or closed is dropped.
                int expectedStamp = stamp;
                readPlay(settingsPerson, expectedStamp, 0, response -> {
                        body.removeAllViews();
                        if (!response.isSuccessful()) {
                                failure(body, response, "\u65e0\u6cd5\u8bfb\u53d6\u5b58\u6863",
                                        () -> play(settingsPerson, back));
                                return;
                        }
                        JSONObject data = response.data;
                        if (showCatalogWithoutRoleSave(data)) {
                                return;
                        }
                        boolean readOnly = data.optBoolean("read_only");
                        JSONObject binding = data.optJSONObject("binding");
                        JSONObject book = binding == null
                                ? null : binding.optJSONObject("book");
                        // A writable save with no bound book cannot be played. The embedded host
                        // is closed and sent to its management flow, and standalone shows the play
                        // view as is.
                        if (!readOnly && book == null) {
                                releaseStoryPresence();
                                if (embedded != null) {
                                        ChatHost host = embedded;
                                        close();
                                        toast("\u8bf7\u5148\u7ed1\u5b9a\u4e16\u754c\u4e66");
                                        host.manage();
                                } else {
                                        renderPlay(
                                                settingsPerson, back, response.data, false);
                                }
                                return;
                        }
                        if (storyExpired()) {
                                return;
                        }
                        // A non-empty `historyRun` pins the save the caller opened. If the server
                        // now returns a different run, the screen stops with an error. Once
                        // matched, it is cleared so later reloads skip the check.
                        if (!historyRun.isEmpty()) {
                                JSONObject historyRunData =
                                        response.data.optJSONObject("run");
                                if (historyRunData == null
                                        || !historyRun.equals(
                                                historyRunData.optString("id"))) {
                                        error("\u8fd9\u4e2a\u5267\u60c5\u5b58\u6863\u5df2\u53d8\u5316\uff0c"
                                                + "\u8fd4\u56de\u804a\u5929\u5217\u8868\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
                                        return;
                                }
                                historyRun = "";
                        }
                        // True whenever the response carries a run object, independent of
                        // read-only.
                        boolean standaloneTransfer =
                                response.data.optJSONObject("run") != null;
                        // Read-only saves never enter presence, so any held session is released
                        // first.
                        if (readOnly) {
                                releaseStoryPresence();
                                renderPlay(settingsPerson, back,
                                        response.data, standaloneTransfer);
                                return;
                        }
                        // -1 marks a binding without a revision. It can only match a held session
                        // whose stored revision is also -1.
                        int revision = binding.optInt(
                                "revision", -1);
                        // The held presence session is reused only for the same persona and
                        // binding revision. Any change enters a new session instead.
                        if (settingsPerson.equals(storyPersona)
                                && revision == storyBindingRevision
                                && !storySession.isEmpty()) {
                                renderPlay(settingsPerson, back,
                                        response.data, standaloneTransfer);
                                return;
                        }
                        releaseStoryPresence();
                        loading(body, "\u6b63\u5728\u8fdb\u5165\u4e16\u754c\u4e66\u6a21\u5f0f\u2026",
                                WorldbookWorkspaceUi.LoadShape.CHAT);
                        // Each enter uses a fresh random session id. It becomes `storySession`
                        // only after the server grants time.
                        String session = UUID.randomUUID().toString();
                        api.post(personPath(settingsPerson) + "/presence",
                                json("action", "enter", "session_id", session,
                                        "revision", revision), presence -> {
                                        // When the enter succeeded but the screen moved on, the
                                        // session is exited again so it is not left held.
                                        if (!current(expectedStamp)) {
                                                // The screen moved on; give the entered session back.
                                                if (presence.isSuccessful()) {
                                                        api.post(personPath(settingsPerson)
                                                                        + "/presence",
                                                                json("action", "exit",
                                                                        "session_id", session),
                                                                value -> {
                                                                });
                                                }
                                                return;
                                        }
                                        body.removeAllViews();
                                        int seconds = presence.data.optInt(
                                                "remaining_seconds");
                                        // A successful reply with zero or negative remaining
                                        // seconds counts as a failure.
                                        if (!presence.isSuccessful() || seconds <= 0) {
                                                failure(body, presence,
                                                        "\u6682\u65f6\u65e0\u6cd5\u8fdb\u5165"
                                                                + "\u4e16\u754c\u4e66\u6a21\u5f0f",
                                                        () -> play(settingsPerson, back));
                                                return;
                                        }
                                        storySession = session;
                                        storyPersona = settingsPerson;
                                        storyBindingRevision = revision;
                                        // Granted time is capped at one hour. For example, 5000 s
                                        // becomes a deadline 3,600,000 ms ahead. `elapsedRealtime`
                                        // keeps the deadline immune to wall-clock changes.
                                        storyDeadline = SystemClock.elapsedRealtime()
                                                + Math.min(seconds, 3_600) * 1000L;
                                        renderPlay(settingsPerson, back,
                                                response.data, standaloneTransfer);
                                });
                });
                return;
            }
            fresh("\u4e16\u754c\u4e66\u7ed1\u5b9a", back);
            loading(body, "\u6b63\u5728\u8bfb\u53d6\u7ed1\u5b9a\u2026");
            int expectedStamp = stamp;
            api.get(personPath(settingsPerson) + "/binding", response -> {
                        if (!current(expectedStamp)) {
                                return;
                        }
                        body.removeAllViews();
                        JSONObject binding = response.data.optJSONObject("binding");
                        // A successful reply without a binding object is also shown as a failure.
                        if (!response.isSuccessful() || binding == null) {
                                failure(body, response, "\u65e0\u6cd5\u8bfb\u53d6\u7ed1\u5b9a",
                                        () -> play(settingsPerson, back));
                                return;
                        }
                        renderManagement(settingsPerson, back, binding,
                                binding.optJSONObject("book"));
                });
        }

        /**
         * Management page. Resume and unbind only appear when a book is bound, and select/change
         * is always shown.
         */
        private void renderManagement(String settingsPerson, Runnable back,
                JSONObject binding, JSONObject book) {
                fresh("\u4e16\u754c\u4e66\u7ed1\u5b9a", back);
                addSettingsButton();
                LinearLayout card = section();
                heading(card, book == null
                        ? "\u672a\u7ed1\u5b9a\u4e16\u754c\u4e66"
                        : "\u5df2\u7ed1\u5b9a\u300a" + book.optString("title") + "\u300b", 20);
                if (book != null) {
                        // Resume only exists when a management host was supplied. The host is read
                        // into a local before `close()` and entered afterwards.
                        if (managementHost != null) {
                                Button resume = button(a, p,
                                        "\u7ee7\u7eed\u6e38\u73a9", true, () -> {
                                                ChatHost host = managementHost;
                                                close();
                                                host.enter();
                                        });
                                card.addView(resume);
                        } else {
                                copy(card, "\u56de\u5230\u89d2\u8272\u804a\u5929\uff0c"
                                        + "\u70b9\u51fb\u9876\u90e8\u7684\u300c\u5bf9\u8bdd\u6a21\u5f0f"
                                        + "\u300d\u8fdb\u5165\u5267\u60c5\u3002", 14);
                        }
                        Button unbind = button(a, p, "\u89e3\u9664\u7ed1\u5b9a",
                                false, () -> confirmBinding(settingsPerson, null, back,
                                        null, binding));
                        card.addView(unbind);
                }
                Button select = button(a, p,
                        book == null ? "\u9009\u62e9\u4e16\u754c\u4e66" : "\u66f4\u6362\u4e16\u754c\u4e66",
                        book == null, () -> selectFor(settingsPerson, back));
                card.addView(select);
                gap(body, card, 12);
                Button saveButton = button(a, p, "\u5267\u60c5\u5b58\u6863",
                        false, () -> saves(settingsPerson, back, 1));
                body.addView(saveButton);
        }

        /**
         * Loads the play state, retrying only on 409 `story_home_busy`: at most 3 requests in
         * total. The stamp is checked both before sending and on reply.
         */
        private void readPlay(String settingsPerson, int expectedStamp,
                int retry, NativeApiClient.JsonCallback callback) {
                if (!current(expectedStamp)) {
                        return;
                }
                api.get(chatPath(settingsPerson, "/play"), result -> {
                        if (!current(expectedStamp)) {
                                return;
                        }
                        String code = result.data.optString("code");
                        // The story home is briefly busy; retry with a growing delay.
                        if (result.status == 409
                                && "story_home_busy".equals(code)
                                && retry < MAX_INITIAL_LOAD_RETRIES) {
                                // The first retry waits 450 ms and the second 900 ms. After that,
                                // the 409 reaches the callback unchanged.
                                UI.postDelayed(
                                        () -> readPlay(settingsPerson,
                                                expectedStamp, retry + 1, callback),
                                        LOAD_RETRY_STEP_MILLIS * (retry + 1));
                                return;
                        }
                        callback.onResult(result);
                });
        }

        /**
         * An explicit `reply_as` of narrator or character wins. Otherwise the reply mode is
         * character unless `can_talk` is false. An empty result disables composing in
         * `canCompose`.
         */
        private String replyMode(JSONObject run) {
                String value = run.optString("reply_as");
                if ("narrator".equals(value) || "character".equals(value)) {
                        return value;
                }
                return run.optBoolean("can_talk", true) ? "character" : "";
        }

        private void clearRound() {
                stopRoundVoice();
        }

        /**
         * Sound is off until a playback object says otherwise.
         */
        private boolean soundEnabled() {
                return playback != null && playback.optBoolean("sound", false);
        }

        private boolean backgroundEnabled() {
                return playback != null && playback.optBoolean(
                        "background", false);
        }

        /**
         * Ends the line only if it is still current and no player was created for it.
         */
        private void finishVoiceIfIdle(int token) {
                if (voiceToken == token && roundAudio == null) {
                        finishVoice(token);
                }
        }

        private void onRoundVoiceResponse(
                int token, NativeApiClient.Response response) {
                if (!voiceLive(token) || !response.isSuccessful()) {
                        finishVoice(token);
                        return;
                }
                readRoundVoice(response.data, token, 0);
        }

        /**
         * Ends the current line without cancelling `voiceTimeout` or updating the status text. The
         * token bump turns that timeout and any later player callbacks into no-ops.
         */
        private void finishVoice(int token) {
                if (voiceToken != token) {
                        return;
                }
                // Any later call or callback still holding `token` now fails the equality check,
                // so finishing twice does nothing.
                voiceToken += 1;
                voiceInFlight = false;
                releaseAudio();
                playNextVoice();
        }

        /**
         * The field is cleared before release, so `roundAudio == null` always means no live
         * player.
         */
        private void releaseAudio() {
                MediaPlayer player = roundAudio;
                roundAudio = null;
                if (player != null) {
                        player.release();
                }
        }

        private void cancelVoiceTimeout() {
                if (voiceTimeout != null) {
                        NativeStoryWorld.UI.removeCallbacks(voiceTimeout);
                        voiceTimeout = null;
                }
        }

        /**
         * Plays a downloaded file for `token`. The file is always deleted, whether it plays, fails
         * or is stale.
         */
        private void playRoundFile(int token, File file) {
                if (!voiceLive(token) || file == null) {
                        if (file != null) {
                                file.delete();
                        }
                        finishVoice(token);
                        return;
                }
                // `MediaPlayer.setDataSource(FileDescriptor)` lets the caller close the descriptor
                // once it returns. That is why the stream can close and the file be deleted in
                // `finally`.
                try (FileInputStream input = new FileInputStream(file)) {
                        MediaPlayer player = new MediaPlayer();
                        roundAudio = player;
                        player.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        player.setDataSource(input.getFD());
                        player.setOnCompletionListener(value -> finishVoice(token));
                        // Returning true marks the error as handled, so `MediaPlayer` does not
                        // also call the completion listener.
                        player.setOnErrorListener((value, what, extra) -> {
                                finishVoice(token);
                                return true;
                        });
                        player.setOnPreparedListener(value -> {
                                if (voiceLive(token)) {
                                        value.start();
                                } else {
                                        finishVoice(token);
                                }
                        });
                        player.prepareAsync();
                        // This timeout is never cancelled. If the line already ended, the changed
                        // token makes it a no-op.
                        UI.postDelayed(() -> finishVoice(token), VOICE_PLAY_TIMEOUT_MILLIS);
                } catch (Exception error) {
                        finishVoice(token);
                } finally {
                        file.delete();
                }
        }

        /**
         * Hard stop for all voice work. Clearing `voiced` lets the same lines be voiced again, and
         * an empty `voiceAccount` makes `voiceLive` false for any reply still in flight.
         */
        final void stopRoundVoice() {
                if (openingVoice != null) {
                        UI.removeCallbacks(openingVoice);
                        openingVoice = null;
                }
                cancelVoiceTimeout();
                voiceToken += 1;
                voiceInFlight = false;
                voiceQueue.clear();
                voiced.clear();
                releaseAudio();
                voiceAccount = "";
                voiceFailure = "";
                showVoiceStatus("");
        }

        private boolean voiceVisible() {
                return window.isAttachedToWindow()
                        && window.getWindowVisibility() == View.VISIBLE
                        && window.isShown();
        }

        /**
         * A line keeps going only while it is current, the activity and screen are alive and
         * visible, sound is on, the story has not expired, and the worldbook session key still
         * matches the one captured when the line started.
         */
        private boolean voiceLive(int token) {
                return voiceToken == token
                        && !closed
                        && !a.isFinishing()
                        && !a.isDestroyed()
                        && voiceInFlight
                        && soundEnabled()
                        && voiceVisible()
                        && !voiceAccount.isEmpty()
                        && voiceAccount.equals(api.worldbookSessionKey())
                        && !storyExpired();
        }

        /**
         * An empty text hides the status view. Reply actions are refreshed because their layout
         * depends on it.
         */
        private void showVoiceStatus(String text) {
                if (voiceStatus == null) {
                        return;
                }
                voiceStatus.setText(text);
                voiceStatus.setVisibility(text.isEmpty()
                        ? View.GONE : View.VISIBLE);
                if (replyActions != null) {
                        replyActions.refreshVisibility();
                }
        }

        /**
         * Queues one spoken line. Lines are skipped when sound is off, no story session is held,
         * the text is blank, the speaker is the narrator, or the command id or speaker is empty.
         */
        private void enqueueVoice(String settingsPerson,
                JSONObject run, JSONObject group, JSONObject line) {
                String speaker = line.optString("speaker");
                if (!soundEnabled() || storySession.isEmpty()
                        || line.optString("text").trim().isEmpty()
                        || "narrator".equals(speaker)) {
                        return;
                }
                VoiceLine value = new VoiceLine(
                        settingsPerson, run, group, speaker);
                if (value.command.isEmpty() || value.speaker.isEmpty()) {
                        return;
                }
                // Each command/speaker pair is voiced once; the oldest keys are dropped.
                String key = value.command + ":" + value.speaker;
                if (!voiced.add(key)) {
                        return;
                }
                // `LinkedHashSet` iterates in insertion order, so the first element is the oldest
                // key.
                while (voiced.size() > VOICE_HISTORY_CAP) {
                        voiced.remove(voiced.iterator().next());
                }
                voiceQueue.addLast(value);
                playNextVoice();
        }

        /**
         * Polls a pending job. `polls` only counts, and the overall limit comes from the context
         * timeout.
         */
        private void fetchVoiceJob(int token, String path, int polls) {
                if (!voiceLive(token)) {
                        finishVoice(token);
                        return;
                }
                api.get(path, response -> {
                        if (response.isSuccessful()) {
                                readRoundVoice(response.data, token, polls + 1);
                        } else {
                                finishVoice(token);
                        }
                });
        }

        /**
         * Server states that mean the job may still produce audio. Any other state that is not
         * ready ends the line.
         */
        private static boolean voiceIsPending(String status) {
                return "reserved".equals(status)
                        || "queued".equals(status)
                        || "synthesizing".equals(status)
                        || "recovering".equals(status)
                        || "pending".equals(status)
                        || "running".equals(status);
        }

        /**
         * Plays at most one line at a time. `voiceInFlight` gates the queue, and `finishVoice`
         * calls back here for the next line.
         */
        private void playNextVoice() {
                if (voiceInFlight || voiceQueue.isEmpty() || closed
                        || storySession.isEmpty() || !soundEnabled()
                        || !voiceVisible()) {
                        return;
                }
                VoiceLine line = voiceQueue.removeFirst();
                int token = ++voiceToken;
                voiceInFlight = true;
                // The session key is captured at start. If it changes later, every callback for
                // this line stops.
                voiceAccount = api.worldbookSessionKey();
                // A line that cannot start is dropped silently. Each pass removes one line, so the
                // queue drains instead of looping.
                if (!voiceLive(token)) {
                        finishVoice(token, "");
                        return;
                }
                // Posted on the reply handler so `cancelVoiceTimeout` can remove it. It reports a
                // wait timeout if no clip starts in time.
                voiceTimeout = () -> finishVoice(
                        token, "\u89d2\u8272\u8bed\u97f3\u7b49\u5f85\u8d85\u65f6\u3002"
                                + "\u6587\u5b57\u5df2\u4fdd\u5b58\uff0c\u4e0b\u6761\u5bf9\u8bdd"
                                + "\u4f1a\u7ee7\u7eed\u5c1d\u8bd5\u3002");
                NativeStoryWorld.UI.postDelayed(voiceTimeout, VOICE_CONTEXT_TIMEOUT_MILLIS);
                api.post(chatPath(line.persona, "/voice"), json(
                        "run_id", line.run,
                        "revision", line.revision,
                        "command_id", line.command,
                        "speaker", line.speaker,
                        "story_session_id", storySession), response -> {
                        // Stale replies are ignored here. The line is ended by the token bump that
                        // made it stale, or by the posted timeout.
                        if (!voiceLive(token)) {
                                return;
                        }
                        if (!response.isSuccessful()) {
                                // 402 gets its own message. Other failures use the server message,
                                // falling back to the given text.
                                finishVoice(token, response.status == 402
                                        ? "\u4f59\u989d\u4e0d\u8db3\uff0c"
                                                + "\u672a\u80fd\u751f\u6210\u89d2\u8272"
                                                + "\u8bed\u97f3\u3002"
                                        : response.message("\u89d2\u8272\u8bed\u97f3\u751f\u6210"
                                                + "\u5931\u8d25\uff0c\u6587\u5b57\u53ef\u6b63\u5e38"
                                                + "\u9605\u8bfb\u3002"));
                                return;
                        }
                        readRoundVoice(response.data, token, 0);
                });
        }

        private boolean canCompose() {
                JSONObject run = activePlay == null
                        ? null : activePlay.optJSONObject("run");
                return run != null && !run.optBoolean("ended")
                        && !run.optBoolean("pending")
                        && !replyMode(run).isEmpty();
        }

        /**
         * Ends the current line and keeps a non-empty failure text. An empty failure keeps the
         * previous text. The status appears only once the queue is empty, so earlier failures do
         * not flash between lines.
         */
        private void finishVoice(int token, String failure) {
                if (voiceToken != token) {
                        return;
                }
                cancelVoiceTimeout();
                voiceToken += 1;
                voiceInFlight = false;
                releaseAudio();
                if (!failure.isEmpty()) {
                        voiceFailure = failure;
                }
                if (voiceQueue.isEmpty()) {
                        showVoiceStatus(voiceFailure);
                }
                playNextVoice();
        }

        /**
         * Sending requires an open, idle screen, a run that has not ended and is not pending with
         * a usable reply mode, and an enabled input.
         */
        void sendChatText(EditText input) {
                if (closed || busy || !canCompose() || !input.isEnabled()) {
                        return;
                }
                talk(settingsPerson, returnFromPlay, activePlay,
                                activePlay.optJSONObject("run"), input);
        }

        private EditText editor() {
                return embedded == null ? legacyInput : embedded.input;
        }

        private void applyChatBar(View bar) {
                WorldbookGlassChrome.chatBar(a, bar, p);
        }

        /**
         * Handles a voice job reply in this order: missing voice, disabled, malformed id, ready,
         * pending, then anything else as failure.
         */
        private void readRoundVoice(
                JSONObject result, int token, int polls) {
                if (!voiceLive(token)) {
                        return;
                }
                String id = result.optString("job_id");
                String state = result.optString("status");
                if (("persona_voice_missing".equals(state)
                        || "role_voice_missing".equals(state))) {
                        String reason = "persona_voice_missing".equals(state)
                                ? "\u4e3b\u89d2\u8272\u5c1a\u672a\u8bbe\u7f6e\u97f3\u8272\uff0c"
                                        + "\u8bf7\u5230\u4eba\u8bbe\u97f3\u8272\u8bbe\u7f6e"
                                        + "\u9009\u62e9\u3002"
                                : "\u6b64\u89d2\u8272\u6ca1\u6709\u53ef\u7528\u97f3\u8272\uff0c"
                                        + "\u8bf7\u5728\u4e16\u754c\u4e66\u8bbe\u7f6e\u91cc"
                                        + "\u9009\u62e9\u3002";
                        finishVoice(token, reason);
                        return;
                }
                // `enabled` only ends the line when present and false. An absent key continues.
                if (result.has("enabled") && !result.optBoolean("enabled")) {
                        finishVoice(token, "");
                        return;
                }
                // The id goes into a URL path, so only 1–128 letters, digits, `_` or `-` are
                // accepted. This rules out extra segments or query text.
                if (!id.matches("[a-zA-Z0-9_-]{1,128}")) {
                        finishVoice(token, "\u8bed\u97f3\u670d\u52a1\u672a\u8fd4\u56de"
                                + "\u53ef\u64ad\u653e\u7684\u97f3\u9891\uff0c"
                                + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                        return;
                }
                String path = "/api/voice/jobs/" + id;
                // Ready is trusted only when `audio_url` is exactly this job's audio path. A
                // mismatch is not pending, so it ends as a failure.
                if ("ready".equals(state)
                        && (path + "/audio").equals(
                                result.optString("audio_url"))) {
                        api.download(path + "/audio", "mp3", file -> {
                                // Stale downloads are deleted without finishing. Whatever made the
                                // token stale already handled the line.
                                if (!voiceLive(token)) {
                                        if (file != null) {
                                                file.delete();
                                        }
                                        return;
                                }
                                if (file == null) {
                                        finishVoice(token,
                                                "\u89d2\u8272\u8bed\u97f3\u4e0b\u8f7d"
                                                + "\u5931\u8d25\uff0c\u5df2\u4fdd\u7559"
                                                + "\u6587\u5b57\u3002");
                                        return;
                                }
                                try (FileInputStream input =
                                        new FileInputStream(file)) {
                                        MediaPlayer player = new MediaPlayer();
                                        roundAudio = player;
                                        player.setAudioAttributes(
                                                new AudioAttributes.Builder()
                                                        .setUsage(AudioAttributes
                                                                .USAGE_MEDIA)
                                                        .setContentType(
                                                                AudioAttributes
                                                                        .CONTENT_TYPE_SPEECH)
                                                        .build());
                                        player.setDataSource(input.getFD());
                                        player.setOnCompletionListener(value -> {
                                                if (voiceLive(token)) {
                                                        Log.d("WorldbookVoice",
                                                                "playback_complete");
                                                }
                                                finishVoice(token, "");
                                        });
                                        // Returning true keeps the completion listener from also
                                        // firing after an error.
                                        player.setOnErrorListener((value, what, extra) -> {
                                                finishVoice(token,
                                                        "\u8fd9\u6bb5\u89d2\u8272"
                                                        + "\u8bed\u97f3"
                                                        + "\u65e0\u6cd5\u64ad"
                                                        + "\u653e\uff0c"
                                                        + "\u5df2\u4fdd\u7559"
                                                        + "\u6587\u5b57\u3002");
                                                return true;
                                        });
                                        player.setOnPreparedListener(value -> {
                                                // A prepared player for a stale line is left for the
                                                // next `finishVoice` or `stopRoundVoice` to release.
                                                if (!voiceLive(token)) {
                                                        return;
                                                }
                                                try {
                                                        int duration =
                                                                value.getDuration();
                                                        // A zero or unknown duration is treated as an empty
                                                        // clip.
                                                        if (duration <= 0) {
                                                                finishVoice(token,
                                                                        "\u89d2\u8272\u8bed\u97f3\u4e3a\u7a7a\uff0c"
                                                                                + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                                                                return;
                                                        }
                                                        value.start();
                                                        showVoiceStatus("");
                                                        Log.d("WorldbookVoice",
                                                                "playback_started duration_ms="
                                                                        + duration);
                                                        // Replace the wait timeout with one sized to the clip.
                                                        cancelVoiceTimeout();
                                                        voiceTimeout = () -> finishVoice(
                                                                token,
                                                                "\u89d2\u8272\u8bed\u97f3\u64ad\u653e\u4e2d\u65ad\uff0c"
                                                                        + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                                                        // The clip length plus 8 s of slack. For example, a
                                                        // 12,000 ms clip times out after 20,000 ms.
                                                        NativeStoryWorld.UI.postDelayed(voiceTimeout,
                                                                duration + 8_000L);
                                                } catch (RuntimeException ignored) {
                                                        finishVoice(token,
                                                                "\u89d2\u8272\u8bed\u97f3\u64ad\u653e\u5931\u8d25\uff0c"
                                                        + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                                                }
                                        });
                                        player.prepareAsync();
                                } catch (Exception error) {
                                        finishVoice(token,
                                                "\u8fd9\u6bb5\u89d2\u8272\u8bed\u97f3\u65e0\u6cd5"
                                                + "\u64ad\u653e\uff0c\u5df2\u4fdd\u7559"
                                                + "\u6587\u5b57\u3002");
                                } finally {
                                        // Safe once `setDataSource` has returned, since the player
                                        // no longer needs the path or the caller's descriptor.
                                        file.delete();
                                }
                        });
                        return;
                }
                if (voiceIsPending(state)) {
                        pollVoice(path, token, polls);
                        return;
                }
                finishVoice(token,
                        "\u89d2\u8272\u8bed\u97f3\u672a\u5408\u6210\u6210\u529f\uff0c"
                                + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
        }

        /**
         * Expects the bar's first child to be a Button and its second a TextView. The menu button
         * is appended last at a width of 48 dp.
         */
        private void styleStoryChatHeader() {
            applyChatBar(bar);
            padding(bar, a, 7, 5, 7, 5);
            Button back = (Button) bar.getChildAt(0);
            back.setText("\u2039");
            back.setTextSize(26);
            back.setContentDescription("\u8fd4\u56de");
            padding(back, a, 0, 0, 0, 0);
            WorldbookGlassChrome.backButton(a, back, p);
            TextView title = (TextView) bar.getChildAt(1);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(17);
            padding(title, a, 6, 0, 6, 0);
            title.setEllipsize(TextUtils.TruncateAt.END);
            Button menu = button(a, p, "\u22ef", false, null);
            menu.setTextSize(21);
            padding(menu, a, 0, 0, 0, 0);
            menu.setContentDescription("\u4e16\u754c\u4e66\u66f4\u591a\u64cd\u4f5c");
            WorldbookGlassChrome.menuButton(a, menu, p);
            menu.setOnClickListener(target -> {
                PopupMenu popup = new PopupMenu(a, menu, Gravity.END);
                popup.getMenu().add("\u4eba\u7269\u4e0e\u5267\u60c5\u76ee\u6807").setOnMenuItemClickListener(item -> {
                    playInfo(menu);
                    return true;
                });
                popup.getMenu().add("\u4e16\u754c\u4e66\u8bbe\u7f6e").setOnMenuItemClickListener(item -> {
                    settings();
                    return true;
                });
                popup.show();
            });
            bar.addView(menu, new LinearLayout.LayoutParams(dp(a, 48), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Polls 0 to 4 wait 700 ms and later polls wait 1400 ms. A status of 0 or less, 408 or 500
         * and up polls again. Any other failing status ends the voice with its message. The stamp
         * is checked before the request and again in its callback, so a poll from an older render
         * stops quietly.
         */
        private void pollVoice(String path, int stamp, int polls) {
            UI.postDelayed(() -> {
                if (!voiceLive(stamp)) return;
                api.get(path, voice -> {
                    if (!voiceLive(stamp)) return;
                    if (voice.isSuccessful()) readRoundVoice(voice.data, stamp, polls + 1);
                    else if (voice.status > 0 && voice.status != 408 && voice.status < 500)
                        finishVoice(stamp, voice.message("\u672a\u80fd\u8bfb\u53d6\u8bed\u97f3\uff0c\u5df2\u4fdd\u7559\u6587\u5b57\u3002"));
                    else pollVoice(path, stamp, polls + 1);
                });
            }, polls < 5 ? 700L : 1400L);
        }

        private void renderPlay(String persona, Runnable back, JSONObject play, boolean scroll) { renderPlay(persona, back, play, scroll, false); }

        private void renderPlay(String persona, Runnable back, JSONObject play, boolean scroll, boolean redeploy) { renderPlay(persona, back, play, scroll, redeploy, false); }

        private void renderPlay(String persona, Runnable back, JSONObject play, boolean scroll, boolean redeploy, boolean transition) {
            boolean readOnly = play.optBoolean("read_only");
            // A read-only play can never redeploy; this also forces the node branch below.
            if (readOnly) redeploy = false;
            Runnable restart = () -> renderPlay(persona, back, play, false);
            JSONObject binding = play.optJSONObject("binding"), run = play.optJSONObject("run");
            JSONObject book = binding == null ? null : binding.optJSONObject("book");
            // While redeploying, back returns to the stored record instead of leaving the play.
            fresh(book != null && embedded == null ? book.optString("title", "\u4e16\u754c\u4e66\u6a21\u5f0f") : "\u4e16\u754c\u4e66\u6a21\u5f0f", redeploy ? restart : back, transition);
            if (embedded == null) {
                if (run == null || run.optJSONObject("node") == null || redeploy) {
                    if (!readOnly) addSettingsButton();
                } else {
                    if (!readOnly) styleStoryChatHeader();
                    root.setBackground(NativeUi.screenBackground(a));
                    padding(body, a, 0, 6, 0, 10);
                }
            } else bar.setVisibility(View.GONE);
            if (!readOnly && book == null) {
                LinearLayout prompt = section();
                heading(prompt, "\u7ed9\u4eba\u8bbe\u7ed1\u5b9a\u4e00\u672c\u4e16\u754c\u4e66", 22);
                copy(prompt, "\u4ee3\u5165\u6545\u4e8b\u4e3b\u89d2\uff0c\u5728\u5173\u952e\u65f6\u95f4\u70b9\u505a\u51b3\u5b9a\u3002\u5267\u60c5\u4e0e\u666e\u901a\u804a\u5929\u76f8\u4e92\u72ec\u7acb\u3002", 15);
                gap(body, prompt, 12);
                body.addView(button(a, p, "\u9009\u62e9\u4e16\u754c\u4e66", true, () -> selectFor(persona, back)));
                return;
            }
            if (storyExpired()) return;
            // The entry prompt is consumed on any render that gets this far, even one that is
            // redeploying or not embedded. An expired story returns above and keeps the flag.
            boolean offerStart = embedded != null && !redeploy && offerEntryPrompt;
            offerEntryPrompt = false;
            armStoryTimeout(false);
            JSONObject node = run == null ? null : run.optJSONObject("node");
            // Read-only plays never replace activePlay, settingsPerson or returnFromPlay, so
            // settings and hints keep targeting the last editable play.
            if (!readOnly) {
                activePlay = play; settingsPerson = persona; returnFromPlay = back;
                playback = run == null ? null : run.optJSONObject("playback");
                if (embedded != null) {
                    // The draft scope is "" when there is no run, otherwise persona and run id,
                    // e.g. "p1:42". The draft is wiped only when this scope changes, so
                    // re-rendering the same run keeps the typed text.
                    String scope = run == null ? "" : persona + ":" + run.optString("id");
                    if (!scope.equals(embedded.draftRun)) {
                        // A different run starts with an empty draft.
                        embedded.draftRun = scope;
                        embedded.storyDraft = "";
                        embedded.input.setText("");
                    }
                }
            }

            LinearLayout pageTop = section();
            if (readOnly) {
                addReadOnlyNotice(pageTop, run);
                if (node == null) return;
            }
            // Book is non-null here: a play that is not read-only and has no book returned above,
            // and a read-only play with no node returned at the notice.
            if (node == null && book.optBoolean("archived")
                    && book.optInt("latest_version") > book.optInt("version")) {
                copy(pageTop, "\u5df2\u6709\u4fee\u8ba2\u7248 v" + book.optInt("latest_version") + "\uff0c\u65e7\u7248\u8fdb\u5ea6\u4f1a\u4fdd\u7559\u3002", 13);
                pageTop.addView(button(a, p, "\u5207\u6362\u5230\u4fee\u8ba2\u7248", false,
                        new NativeStoryWorld$Screen$PlayRunnable(this, persona, back, binding, book)));
            }
            // Read-only always takes this branch when it has a node, because redeploy was forced
            // off, so the book heading below only runs for plays that are not read-only.
            if (node != null && !redeploy) {
                boolean pending = run.optBoolean("pending");
                // A missing "ended" flag falls back to whether the node carries an ending text.
                boolean ended = run.optBoolean("ended", !node.optString("ending").isEmpty());
                timelineMessages = column(a);
                timelineMessages.setTag("story-messages");
                body.addView(timelineMessages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                JSONArray turns = array(run, "turns");
                int currentRevision = run.optInt("revision");
                String lastSpeaker = "";
                boolean marked = false;
                for (int i = 0; i < turns.length(); i += 1) {
                    JSONObject turn = turns.optJSONObject(i);
                    if (turn == null) continue;
                    // Mark where the current revision's turns begin.
                    if (!marked && currentRevision > 0 && turn.optInt("revision", -1) == currentRevision && (!ended || turn.optBoolean("opening"))) {
                        appendSceneMarker(run);
                        marked = true;
                    }
                    String speaker = appendStoredTurn(run, turn);
                    if (!speaker.isEmpty()) lastSpeaker = speaker;
                }
                // A live run whose current revision has no turns yet still gets its marker, at the
                // tail.
                if (!marked && currentRevision > 0 && !ended) appendSceneMarker(run);
                if (readOnly) {
                    finishReadOnlyHistory(run, ended, scroll);
                    return;
                }
                showSpeaker(persona, run, lastSpeaker);
                typing = text(a, "\u5bf9\u65b9\u6b63\u5728\u8f93\u5165", 13, readable(p.muted, p.bg), false);
                typing.setGravity(Gravity.CENTER);
                typing.setBackgroundColor(p.bg);
                padding(typing, a, 8, 6, 8, 6);
                typing.setVisibility(View.GONE);
                typing.setTag("story-typing");
                typing.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                body.addView(typing, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                receiptActions = column(a);
                body.addView(receiptActions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                if (ended) appendEnding(persona, back, play, run);
                else if (!replyMode(run).isEmpty()) mountStoryComposer(run);
                // This runs after the composer is mounted, because it sets busy and enables or
                // disables the composer and hint button built above.
                lockReply(pending);
                // A pending turn with a command id resumes through TurnRecovery. Without one, only
                // a refresh can settle it.
                if (pending) {
                    String command = run.optString("pending_command_id");
                    if (!command.isEmpty()) {
                        activeTurn = new TurnRecovery(persona, back, play, run, command, "", true);
                        activeTurn.begin();
                    } else failureWithRefresh(null, "\u6b63\u5728\u786e\u8ba4\u56de\u590d\uff0c\u8bf7\u5237\u65b0\u5b58\u6863", () -> play(persona, back));
                }
                if (scroll) scrollToStoryTail();
                return;
            }

            heading(pageTop, book.optString("title"), 24);
            if (book.optBoolean("archived") || revised(book)) copy(pageTop, editionLabel(book), 13);
            copy(pageTop, book.optString("description"), 15);
            gap(body, pageTop, 12);

            if (embedded != null && !redeploy) {
                // The captured stamp makes taps and the auto-click ignore this button once a newer
                // render has replaced the screen.
                int currentStamp = stamp;
                Button start = button(a, p, "\u9009\u62e9\u4e3b\u89d2\u8eab\u4efd", true, () -> {
                    if (!current(currentStamp) || busy || storyExpired()) return;
                    showStoryPicker("\u9009\u62e9\u4e3b\u89d2\u8eab\u4efd", identityForm(persona, back, binding, null),
                            body.findViewWithTag("story-open-identity"));
                });
                start.setTag("story-open-identity");
                gap(body, start, 10);
                // Posted so the auto-click waits until the button is laid out and can anchor the
                // picker. It is skipped if the window is hidden by then.
                if (offerStart) window.post(() -> {
                    if (current(currentStamp) && window.isShown()) start.performClick();
                });
            } else {
                gap(body, identityForm(persona, back, binding, redeploy ? run : null), 10);
                if (redeploy) {
                    Runnable returnToRecord = restart;
                    body.addView(button(a, p, "\u53d6\u6d88\u91cd\u5f00", false, () -> {
                        if (!busy) returnToRecord.run();
                    }));
                }
            }
        }

        private void lockReply(boolean locked) {
            busy = locked;
            JSONObject run = activePlay == null ? null : activePlay.optJSONObject("run");
            // Replies are allowed only for a run that has not ended and is not pending, has a
            // reply mode, and is not locked.
            boolean active = run != null && !run.optBoolean("ended") && !replyMode(run).isEmpty() && !locked && !run.optBoolean("pending");
            if (embedded != null) embedded.composerState(active, active);
            else if (legacyInput != null) {
                WorldbookComposerInput.setEditable(legacyInput, root, active);
                legacySend.setEnabled(active);
            }
            updateHintButton();
        }

        private void mountStoryComposer(JSONObject run) {
            if (embedded != null) {
                mountHintActions();
                embedded.input.setHint(embedded.normalHint);
                return;
            }
            LinearLayout bar = row(a);
            bar.setTag("story-composer");
            bar.setGravity(Gravity.CENTER_VERTICAL);
            applyChatBar(bar);
            padding(bar, a, 7, 5, 7, 5);
            legacyInput = edit(a, p, "\u8f93\u5165\u6d88\u606f\u2026", 1800, true);
            legacyInput.setMaxLines(4);
            legacyInput.setMinHeight(dp(a, 48));
            legacyInput.setTag("story-input");
            legacyInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
            NativeChatDecor.styleWechatInput(a, legacyInput);
            bar.addView(legacyInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            legacyInput.setOnEditorActionListener((view, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEND) return false;
                sendChatText(legacyInput);
                return true;
            });
            legacyInput.addTextChangedListener(new NativeStoryWorld$Screen$BusyWatcher(this));
            legacyInput.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s,int a,int c,int d) { }
                @Override public void afterTextChanged(Editable s) { }
                // Every text change, including setText, advances draftVersion.
                @Override public void onTextChanged(CharSequence s,int a,int b,int c) { draftChanged(); }
            });
            legacySend = button(a, p, "\u53d1\u9001", true, () -> sendChatText(legacyInput));
            legacySend.setTextSize(15);
            legacySend.setTag("story-send");
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sendParams.leftMargin = dp(a, 7);
            bar.addView(legacySend, sendParams);
            // Tools are added to root before the bar, so the hint row sits above the legacy input.
            mountHintActions();
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void mountHintActions() {
            WorldbookReplyActions tools = new WorldbookReplyActions(a, editor());
            tools.setTag("story-composer-tools");
            applyChatBar(tools);
            padding(tools, a, 7, 0, 7, 0);
            hintStatus = text(a, "", 13, readable(p.text, p.bg), false);
            hintStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            hintStatus.setVisibility(View.GONE);
            padding(hintStatus, a, 6, 5, 6, 2);
            tools.addView(hintStatus);
            voiceStatus = text(a, "", 13, readable(p.text, p.bg), false);
            voiceStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            padding(voiceStatus, a, 6, 5, 6, 2);
            tools.addView(voiceStatus);
            // Rebuilding the tools shows any stored voice failure again.
            showVoiceStatus(voiceFailure);
            LinearLayout actions = row(a);
            actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            tools.addView(actions);
            hintButton = button(a, p, "AI \u63d0\u793a", false, this::requestHint);
            hintButton.setTag("story-ai-hint");
            actions.addView(hintButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A view can have only one parent, so the host send button is attached only while it
            // is detached.
            if (embedded != null && embedded.storySend.getParent() == null) {
                LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                sendParams.leftMargin = dp(a, 8);
                actions.addView(embedded.storySend, sendParams);
            }
            // The reply actions are bound here, so replyActions is non-null whenever hintButton or
            // hintStatus is set. updateHintButton and hintMessage rely on that.
            tools.bind(actions, hintButton, hintStatus, voiceStatus);
            replyActions = tools;
            root.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void appendEnding(String persona, Runnable back, JSONObject play, JSONObject run) {
            JSONObject binding = play.optJSONObject("binding");
            JSONObject book = binding == null ? null : binding.optJSONObject("book");
            JSONObject node = run.optJSONObject("node");
            String ending = node == null ? "" : node.optString("ending");
            if (!ending.isEmpty()) displayPart(run, json("text", ending), "narrator", false);
            if (book != null) showCompletion(run, book);
            if (embedded != null) embedded.input.setHint("\u6545\u4e8b\u5df2\u7ed3\u675f");
            else if (legacyInput != null) ((View) legacyInput.getParent()).setVisibility(View.GONE);
            Button restart = button(a, p, "\u91cd\u5f00\u6545\u4e8b", false, null);
            restart.setOnClickListener(target -> {
                if (busy) return;
                // Confirming re-renders in redeploy mode, which shows the identity form again for
                // this run.
                confirmAt(
                    "\u91cd\u5f00\u6545\u4e8b",
                    "\u91cd\u65b0\u9009\u62e9\u8eab\u4efd\u540e\u624d\u4f1a\u66ff\u6362\u8fd9\u672c\u4e66\u7684\u5f53\u524d\u7248\u672c\u5b58\u6863\uff1b\u666e\u901a\u804a\u5929\u548c\u5176\u4ed6\u7248\u672c\u4e0d\u53d7\u5f71\u54cd\u3002",
                    "\u786e\u8ba4\u91cd\u5f00",
                    rect(target),
                    () -> renderPlay(persona, back, play, false, true)
                );
            });
            gap(body, restart, 10);
        }

        private void draftChanged() {
            draftVersion += 1;
            updateHintButton();
        }

        private void updateHintButton() {
            if (hintButton == null) return;
            // Label priority is request in flight, then offered suggestion, then default.
            // offeredHint and storySession must be non-null.
            hintButton.setText(pendingHint != null ? "\u6b63\u5728\u751f\u6210\u2026" : offeredHint.isEmpty() ? "AI \u63d0\u793a" : "\u67e5\u770b\u5efa\u8bae");
            boolean available = !closed && !busy && canCompose() && !storySession.isEmpty();
            // The button stays disabled while a request is in flight, even when hints are
            // otherwise available.
            hintButton.setEnabled(pendingHint != null ? false : available);
            replyActions.setAvailable(available);
        }

        private void discardHint() {
            pendingHint = null;
            offeredHint = "";
            hintMessage("");
            updateHintButton();
        }

        private void showSpeaker(String persona, JSONObject run, String speaker) {
            activeSpeaker = speaker;
            // Only a character speaker of an ordinary persona lends its background.
            backgroundPersona = "character".equals(speaker)
                && !persona.startsWith("wb-stage-") && !persona.startsWith("worldbook-")
                    ? persona : "";
            personaPortraits = run.optJSONObject("persona_portraits");
            scenePortraits = speakerArtwork(run, speaker); applyStoryBackground();
        }

        private void hintMessage(String value) {
            if (hintStatus == null) return;
            hintStatus.setText(value);
            replyActions.refreshVisibility();
        }

        private static JSONArray spokenParts(JSONObject turn) {
            JSONArray parts = array(turn, "segments");
            // An old turn with no segments becomes one segment from its reply, with the speaker
            // defaulting to narrator.
            if (parts.length() == 0 && !turn.optString("reply").isEmpty())
                parts = new JSONArray().put(json("speaker", turn.optString("speaker", "narrator"), "text", turn.optString("reply")));
            return parts;
        }

        private void requestHint() {
            EditText currentInput = editor();
            if (currentInput == null || !currentInput.isEnabled() || busy || !canCompose() || pendingHint != null || storyExpired() || storySession.isEmpty()) return;
            // An existing suggestion is shown again rather than fetching a new one.
            if (!offeredHint.isEmpty()) {
                int currentStamp = stamp;
                String suggestion = offeredHint;
                showAlert(alert()
                    .setTitle("AI \u63d0\u793a")
                    .setMessage(suggestion)
                    .setNegativeButton("\u4fdd\u7559\u6211\u7684\u8349\u7a3f", null)
                    .setPositiveButton("\u66ff\u6362\u8f93\u5165\u6846", (dialog, option) -> {
                        // The input is replaced only if the same render, the same editor and an
                        // enabled input are all still current.
                        if (current(currentStamp) && editor() == currentInput && currentInput.isEnabled())
                            fillHint(currentInput, suggestion);
                    })
                    .create());
                return;
            }
            JSONObject run = activePlay.optJSONObject("run");
            // pendingHint is set before start so the button already reads as generating and
            // disabled, and repeated taps return early.
            pendingHint = new HintRequest(run, currentInput);
            hintMessage("\u6b63\u5728\u6839\u636e\u5f53\u524d\u5267\u60c5\u751f\u6210\u4e0b\u4e00\u53e5\u2026");
            updateHintButton();
            pendingHint.start(run);
        }

        // Replays one stored turn and returns the speaker of its last spoken part.
        private String appendStoredTurn(JSONObject play, JSONObject turn) {
            appendPlayer(play, turn.optString("user_text"));
            JSONArray parts = spokenParts(turn);
            String speaker = "";
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i);
                if (part != null) {
                    // A part with no speaker, or one naming an actor missing from the play's cast,
                    // is attributed to the narrator.
                    speaker = storySpeaker(play, part);
                    displayPart(play, part, speaker, false);
                }
            }
            // Returns "" when the turn has no usable parts.
            return speaker;
        }

        private TextView appendPlayer(JSONObject play, String message) {
            // An empty player text adds no bubble and returns null, so callers must allow a null
            // view.
            if (message.isEmpty()) {
                return null;
            }
            JSONObject identity = play.optJSONObject("identity");
            return appendStoryBubble("user", play.optString("player_name", "\u4f60"), message,
                    identity == null ? "" : safeCastArt(identity.optString("avatar_url")));
        }

        private void fillHint(EditText input, String hint) {
            // The offered hint is cleared before the button refresh, so the button no longer
            // offers the hint that was just used.
            offeredHint = "";
            input.setText(hint);
            input.setSelection(input.length());
            hintMessage("\u5df2\u586b\u5165\uff0c\u53ef\u7f16\u8f91\u540e\u518d\u53d1\u9001\u3002");
            updateHintButton();
        }

        // Unknown speakers fall back to the narrator.
        private String storySpeaker(JSONObject play, JSONObject part) {
            String speaker = part.optString("speaker", "narrator");
            // The id must match the id of an entry in the play's "cast" array; the narrator needs
            // no entry.
            if (!"narrator".equals(speaker) && storyActor(play, speaker) == null) {
                return "narrator";
            }
            return speaker;
        }

        private JSONObject storyActor(JSONObject play, String id) {
            JSONArray cast = NativeStoryWorld.array(play, "cast");
            for (int i = 0; i < cast.length(); i++) {
                JSONObject actor = cast.optJSONObject(i);
                if (actor != null && id.equals(actor.optString("id"))) {
                    return actor;
                }
            }
            return null;
        }

        // Only relative artwork paths on the app's own image routes are accepted.
        static String safeCastArt(String path) {
            // String.matches needs the whole path to match. The path must start with "/api/" or
            // "/persona-square/listings/", so absolute URLs are rejected, and ".." and backslashes
            // are refused before the pattern is tried. Rejected or null input becomes "", which
            // callers treat as no art.
            return path == null || path.contains("..") || path.contains("\\")
                    || !path.matches("/(api/|persona-square/listings/)[A-Za-z0-9_/?&=%.~-]+") ? "" : path;
        }

        private String activeBookCover() {
            JSONObject binding = activePlay == null ? null : activePlay.optJSONObject("binding");
            return bookCover(binding != null ? binding.optJSONObject("book") : null);
        }

        private String rosterArtwork(JSONObject role, JSONObject run) {
            String id = role.optString("id");
            JSONObject portraits = run == null ? null : run.optJSONObject("cast_portraits");
            Object portrait = portraits == null ? null : portraits.opt(id);
            // Only the "character" role of a run with a background persona tries the persona
            // portraits first.
            String persona = "character".equals(id) && run != null ? backgroundPersona : "";
            if (!persona.isEmpty()) {
                String styled = portraitForStyle(personaPortraits, prefs.getString("story_art_style", "original"));
                if (!styled.isEmpty()) {
                    return styled;
                }
            }
            String art = "";
            // A run portrait is either an object keyed by style or a plain path; both go through
            // the same path check.
            if (portrait instanceof JSONObject) {
                art = portraitForStyle((JSONObject) portrait, prefs.getString("story_art_style", "original"));
            } else if (portrait instanceof String) {
                art = safeCastArt((String) portrait);
            }
            // The role's background_url is the last resort when no run portrait gives usable art.
            return art.isEmpty() ? safeCastArt(role.optString("background_url")) : art;
        }

        // Tries the preferred style first, then the fixed fallback styles.
        private String portraitForStyle(JSONObject portraits, String style) {
            if (portraits == null) {
                return "";
            }
            // The preferred style may repeat a fallback name; a repeat only checks the same key
            // twice.
            String[] styles = {style, "original", "cg", "guoman", "2d"};
            for (String candidate : styles) {
                String art = safeCastArt(portraits.optString(candidate));
                if (!art.isEmpty()) {
                    return art;
                }
            }
            return "";
        }

        /**
         * Remembers the dialog as the current one, so its own dismiss listener can tell whether a
         * newer cast dialog has since replaced it.
         */
        private void showCastDialog(AlertDialog castDialog, View anchor) {
            this.castDialog = castDialog;
            int stamp = this.stamp;
            castDialog.setOnDismissListener(di -> {
                // A newer dialog may already be stored here; clearing the field then would lose
                // track of that one, so a stale dismissal does nothing.
                if (this.castDialog != castDialog) {
                    return;
                }
                this.castDialog = null;
                // Focus goes back to the anchor only if the stamp taken when the dialog opened
                // still matches and the anchor is still on screen.
                if (current(stamp) && anchor != null && anchor.isShown()) {
                    anchor.requestFocus();
                }
            });
            showAlert(castDialog);
        }

        private void playInfo(View anchor) {
            // No panel opens while a request is busy or when there is no active play or run.
            if (busy || activePlay == null) {
                return;
            }
            JSONObject run = activePlay.optJSONObject("run");
            if (run == null) {
                return;
            }
            LinearLayout panel = section();
            JSONArray cast = NativeStoryWorld.array(run, "cast");
            JSONObject objective = run.optJSONObject("objective");
            if (objective != null) {
                heading(panel, "\u5267\u60c5\u76ee\u6807", 16);
                copy(panel, objective.optString("text"), 15);
            }
            if (run.has("coins")) {
                copy(panel, "\u5267\u60c5\u91d1\u5e01\uff1a" + run.optInt("coins"), 14);
            }
            JSONObject binding = activePlay.optJSONObject("binding");
            castStrip(panel, binding == null ? null : binding.optJSONObject("book"), cast, run);
            Button profile = NativeStoryWorld.button(a, p, "\u7f16\u8f91\u6211\u7684\u8eab\u4efd", false, null);
            // Identity editing stays disabled while the run is pending.
            profile.setEnabled(!run.optBoolean("pending"));
            profile.setOnClickListener(v -> editPlayerProfile(run, anchor));
            gap(panel, profile, 8);
            // Suggestions fill the embedded host's input when there is one, and the legacy input
            // otherwise.
            EditText input = embedded == null ? legacyInput : embedded.input;
            JSONArray suggestions = NativeStoryWorld.array(run, "suggestions");
            if (input != null && canCompose() && suggestions.length() > 0) {
                heading(panel, "\u53ef\u5c1d\u8bd5\u7684\u53f0\u8bcd", 16);
                copy(panel,
                        "\u70b9\u9009\u53ea\u586b\u5165\u8f93\u5165\u6846\uff0c\u4e0d\u4f1a\u81ea\u52a8\u53d1\u9001\u6216\u8df3\u8fc7\u5267\u60c5\u3002",
                        14);
                for (int i = 0; i < suggestions.length(); i++) {
                    JSONObject suggestion = suggestions.optJSONObject(i);
                    if (suggestion != null) {
                        // A suggestion only fills an empty input; it never sends by itself.
                        gap(panel, NativeStoryWorld.button(a, p, suggestion.optString("label"), false, () -> {
                            // Busy state and input enablement are read again on click, since they
                            // can change after the panel was built.
                            if (busy || !input.isEnabled()) {
                                return;
                            }
                            // Text already in the input is never overwritten; the player is asked
                            // to deal with it first.
                            if (input.getText().length() != 0) {
                                toast("\u8bf7\u5148\u5904\u7406\u8f93\u5165\u6846\u91cc\u7684\u6d88\u606f");
                                return;
                            }
                            dismissStoryPicker();
                            input.setText(suggestion.optString("text"));
                            input.setSelection(input.length());
                            input.requestFocus();
                        }), 4);
                    }
                }
            }
            if (panel.getChildCount() == 0) {
                copy(panel,
                        "\u7ee7\u7eed\u5bf9\u8bdd\uff0c\u6545\u4e8b\u6ee1\u8db3\u6761\u4ef6\u540e\u4f1a\u81ea\u52a8\u63a8\u8fdb\u3002",
                        15);
            }
            showStoryPicker("\u4eba\u7269\u4e0e\u5267\u60c5\u76ee\u6807", panel, anchor);
        }

        // Shows the completion dialog once per finished run.
        private void showCompletion(JSONObject run, JSONObject book) {
            if (!"completed".equals(run.optString("outcome")) || run.optString("id").isEmpty()) {
                return;
            }
            String key = "completed:" + run.optString("id");
            int stamp = this.stamp;
            // Checked again inside the posted task, because the flag may be set between posting
            // and running.
            if (prefs.getBoolean(key, false)) {
                return;
            }
            root.post(() -> {
                if (!current(stamp) || !root.isShown() || prefs.getBoolean(key, false)) {
                    return;
                }
                AlertDialog dialog = alert().setTitle("\u606d\u559c\u901a\u5173\uff01")
                        .setMessage("\u4f60\u8fbe\u6210\u4e86\u300a"
                                + book.optString("title", "\u4e16\u754c\u4e66")
                                + "\u300b\u7684\u7ed3\u5c40\u76ee\u6807\u3002").setPositiveButton("\u5b8c\u6210", null)
                        .create();
                showAlert(dialog);
                // If the dialog did not appear, the flag stays unset, so the dialog is offered
                // again on a later call.
                if (!dialog.isShowing()) {
                    return;
                }
                Button done = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Raises the button to at least a 48dp square touch target without shrinking a
                // larger default.
                done.setMinWidth(Math.max(done.getMinWidth(), NativeStoryWorld.dp(a, 48)));
                done.setMinHeight(Math.max(done.getMinHeight(), NativeStoryWorld.dp(a, 48)));
                // Set only after the dialog is showing, so a run is marked completed exactly when
                // the player has seen the dialog.
                prefs.edit().putBoolean(key, true).apply();
            });
        }

        ImageView roleImage(String url) {
            return roleImage(url, "");
        }

        private ImageView roleImage(String url, String fallback) {
            ImageView view = new ImageView(a);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageDrawable(a.getApplicationInfo().loadIcon(a.getPackageManager()));
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (!url.isEmpty()) {
                // Avatars are kept per URL in storyAvatars, so views showing the same URL share
                // one DialogueAvatar.
                storyAvatars.computeIfAbsent(url, key -> new DialogueAvatar(key)).bind(view, fallback);
            } else if (!fallback.isEmpty()) {
                storyAvatars.computeIfAbsent(fallback, key -> new DialogueAvatar(key)).bind(view);
            }
            return view;
        }

        // First character of a name, or the narrator mark when there is none.
        private String initial(String name) {
            String trimmed = name == null ? "" : name.trim();
            // offsetByCodePoints keeps a surrogate pair whole, so a name starting with an emoji or
            // a supplementary character is not cut in half.
            return trimmed.isEmpty() ? "\u65c1" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
        }

        private void castStrip(LinearLayout panel, JSONObject book, JSONArray cast, JSONObject run) {
            int count = cast.length();
            // The run's cast_count wins over the book's. When the run lacks one, the count falls
            // back to the cast size, not to the book value; with a book count of 5, a run without
            // cast_count and 3 cast entries, count is 3.
            if (book != null) {
                count = book.optInt("cast_count", count);
            }
            if (run != null) {
                count = run.optInt("cast_count", cast.length());
            }
            // The strip is skipped only when both the count and the list are zero; a positive
            // count with an empty list still shows the header and the empty notice.
            if (count == 0 && cast.length() == 0) {
                return;
            }
            LinearLayout header = NativeStoryWorld.row(a);
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = NativeStoryWorld.text(a,
                    "\u89d2\u8272\u5217\u8868 \u00b7 " + Math.max(count, cast.length()) + " \u4f4d", 17,
                    NativeStoryWorld.readable(p.text, p.panel), true);
            title.setAccessibilityHeading(true);
            header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            if (cast.length() > 0) {
                Button all = NativeStoryWorld.button(a, p, "\u67e5\u770b\u5168\u90e8", false, null);
                all.setContentDescription("\u67e5\u770b\u5168\u90e8\u89d2\u8272");
                all.setOnClickListener(new NativeStoryWorld$Screen$CastStripClick(this, book, cast, run, all));
                header.addView(all);
            }
            gap(panel, header, 4);
            if (cast.length() == 0) {
                copy(panel, "\u6682\u65e0\u89d2\u8272\u8be6\u60c5\u3002", 14);
                return;
            }
            if (cast.length() > 1) {
                copy(panel,
                        "\u5de6\u53f3\u6ed1\u52a8\u6d4f\u89c8\uff0c\u70b9\u6309\u89d2\u8272\u67e5\u770b\u8eab\u4efd\u4e0e\u97f3\u8272\u3002",
                        13);
            }
            HorizontalScrollView scroller = new HorizontalScrollView(a);
            scroller.setHorizontalScrollBarEnabled(true);
            scroller.setScrollbarFadingEnabled(true);
            LinearLayout row = NativeStoryWorld.row(a);
            row.setGravity(Gravity.TOP);
            // Tiles grow with the font scale, capped at 1.65x.
            int width = NativeStoryWorld.dp(a,
                    Math.round(Math.max(1.0F, Math.min(1.65F, a.getResources().getConfiguration().fontScale)) * 76.0F));
            for (int i = 0; i < cast.length(); i++) {
                JSONObject role = cast.optJSONObject(i);
                if (role != null) {
                    String name = role.optString("name", "\u89d2\u8272");
                    Button tile = NativeStoryWorld.button(a, p, name, false, null);
                    tile.setContentDescription(name + "\uff0c\u67e5\u770b\u89d2\u8272\u8be6\u60c5");
                    tile.setTextSize(14.0F);
                    tile.setMaxLines(2);
                    tile.setEllipsize(TextUtils.TruncateAt.END);
                    tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    tile.setBackground(NativeStoryWorld.ripple(p, 0, NativeStoryWorld.dp(a, 14)));
                    tile.setStateListAnimator(null);
                    NativeStoryWorld.padding(tile, a, 3, 7, 3, 7);
                    tile.setCompoundDrawablePadding(NativeStoryWorld.dp(a, 5));
                    tile.setOnClickListener(new NativeStoryWorld$Screen$CastStripAltClick(this, book, role, run, tile));
                    // Each tile is mapped to its role in castChips.
                    castChips.put(tile, role);
                    bindCastThumbnail(tile, book, role, run);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = NativeStoryWorld.dp(a, 2);
                    row.addView(tile, params);
                }
            }
            scroller.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            gap(panel, scroller, 3);
        }

        // Swaps the first image in a bubble row for an initial-letter badge that can later show the avatar.
        private void replaceStoryAvatar(LinearLayout row, String speaker, String url) {
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof ImageView) {
                    // The old view's layout params and index are reused, so the badge takes the
                    // image's exact place and size in the row.
                    ViewGroup.LayoutParams layoutParams = row.getChildAt(i).getLayoutParams();
                    row.removeViewAt(i);
                    int fill = NativeStoryWorld.solid(p.glass, p.bg);
                    FrameLayout frame = new FrameLayout(a);
                    frame.setBackground(NativeStoryWorld.shape(fill, p.edge, NativeStoryWorld.dp(a, 8)));
                    frame.setClipToOutline(true);
                    frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                    frame.setTag("story-avatar-" + speaker);
                    TextView letter = NativeStoryWorld.text(a, initial(speaker), 15,
                            NativeStoryWorld.readable(p.onGlass, fill), true);
                    letter.setGravity(Gravity.CENTER);
                    frame.addView(letter, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    if (url != null && !url.isEmpty()) {
                        ImageView photo = new ImageView(a);
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The photo starts hidden, so the initial letter stays visible unless the
                        // avatar loads.
                        photo.setVisibility(View.GONE);
                        frame.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        storyAvatars.computeIfAbsent(url, key -> new DialogueAvatar(key)).bind(photo);
                    }
                    // Only the first ImageView in the row is replaced; the method returns right
                    // after.
                    row.addView(frame, i, layoutParams);
                    return;
                }
            }
        }

        private void setStoryText(TextView view, String speaker, String text) {
            NativeChatBubbleAppearance.setStoryText(view, speaker, text);
        }

        // Scrolls to the end once the story body has been laid out.
        private void scrollToStoryTail() {
            int stamp = this.stamp;
            // Fields are copied now, so the queued scroll uses the views that existed at call time
            // even if the fields are later reassigned.
            ScrollView scroll = this.scroll;
            LinearLayout body = this.body;
            Runnable align = () -> {
                if (current(stamp)) {
                    scroll.scrollTo(0, body.getBottom());
                }
            };
            // With a finished layout, the bottom is already known and a post is enough; otherwise
            // the scroll waits for the next layout pass.
            if (scroll.isLaidOut() && !scroll.isLayoutRequested()) {
                scroll.post(align);
            } else {
                scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // The listener removes itself first, so it aligns only once and does not
                        // fire on every later layout.
                        view.removeOnLayoutChangeListener(this);
                        align.run();
                    }
                });
            }
        }

        private void bindCastThumbnail(Button button, JSONObject book, JSONObject role, JSONObject run) {
            // The button is dropped from every avatar's waiting set before it is bound again.
            for (DialogueAvatar avatar : storyAvatars.values()) {
                avatar.waiting.remove(button);
            }
            boolean own = role.optBoolean("personal_avatar");
            // The app icon is shown until artwork binds; the thumbnail is fixed at 52dp.
            CastThumbnail placeholder = new CastThumbnail(a.getApplicationInfo().loadIcon(a.getPackageManager()),
                    p.panel, own);
            placeholder.setBounds(0, 0, NativeStoryWorld.dp(a, 52), NativeStoryWorld.dp(a, 52));
            button.setCompoundDrawables(null, placeholder, null, null);
            String catalogue = rosterArtwork(role, run);
            String art = safeCastArt(role.optString("avatar_url"));
            String brand = bookCover(book);
            // A role marked personal_avatar shows its own avatar first, with catalogue art and
            // then the book cover as fallbacks. Other roles prefer catalogue art, then avatar_url,
            // then the cover.
            if (own && !art.isEmpty()) {
                storyAvatars.computeIfAbsent(art, key -> new DialogueAvatar(key)).bind(button, catalogue, brand);
            } else if (!catalogue.isEmpty()) {
                storyAvatars.computeIfAbsent(catalogue, key -> new DialogueAvatar(key)).bind(button, art, brand);
            } else if (!art.isEmpty()) {
                storyAvatars.computeIfAbsent(art, key -> new DialogueAvatar(key)).bind(button, brand);
            } else if (!brand.isEmpty()) {
                storyAvatars.computeIfAbsent(brand, key -> new DialogueAvatar(key)).bind(button);
            }
        }

        void showCastList(JSONObject story, JSONArray chapterCast,
                                  JSONObject session, View anchor) {
            if (closed || busy || castDialog != null) return;
            // Both lists are filled in the same loop, and null entries are skipped in both. This
            // keeps the index from setItems pointing at the matching role in playable. The title
            // count also leaves out nulls.
            ArrayList<JSONObject> playable = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (int index = 0; index < chapterCast.length(); index++) {
                JSONObject role = chapterCast.optJSONObject(index);
                if (role == null) continue;
                playable.add(role);
                names.add(role.optString("name", "角色"));
            }
            showCastDialog(alert().setTitle("全部角色 · " + playable.size() + " 位")
                    .setItems(names.toArray(new String[0]), (box, index) ->
                            {
                                // castDialog is cleared before opening the role view, because
                                // showCastRole refuses to run while castDialog is non-null.
                                castDialog = null;
                                box.dismiss();
                                showCastRole(story, playable.get(index), session, anchor);
                            })
                    .setNegativeButton("关闭", null)
                    .create(), anchor);
        }

        void showCastRole(JSONObject story, JSONObject role,
                                  JSONObject session, View anchor) {
            // Only one cast dialog may be open at a time, and nothing opens while closed or busy.
            if (closed || busy || castDialog != null) return;
            String roleId = role.optString("id");
            String displayName = role.optString("name", "角色");
            LinearLayout body = section();
            LinearLayout header = NativeStoryWorld.column(a);
            gap(body, header, 10);
            String identity = role.optString("identity", role.optString("role"));
            heading(body, "故事身份", 15);
            copy(body, identity.isEmpty() ? "未设置故事身份" : identity, 15);
            String profile = role.optString("bio");
            heading(body, "人物简介与性格", 15);
            copy(body, profile.isEmpty() ? "暂无人物简介" : profile, 15);
            if (session != null) {
                JSONArray active = NativeStoryWorld.array(session, "chapter_cast");
                boolean onStage = false;
                for (int position = 0; position < active.length(); position++) {
                    JSONObject entry = active.optJSONObject(position);
                    if (entry != null && roleId.equals(entry.optString("id"))) {
                        onStage = true;
                        break;
                    }
                }
                copy(body, onStage ? "目前在场" : "目前未在场", 14);
                JSONObject affection = session.optJSONObject("affection");
                if (affection != null && affection.has(roleId)) {
                    copy(body, "好感 " + affection.optInt(roleId)
                            + " / 100", 14);
                }
            }
            heading(body, "角色声音", 15);
            // The per-role voice lookup runs only with a session and a non-empty settingsPerson.
            // settingsPerson must not be null here.
            boolean generatedRole = session != null
                    && !settingsPerson.isEmpty();
            TextView status = NativeStoryWorld.text(a, generatedRole
                            ? "正在读取角色音色…"
                            : "未单独设置时使用世界书默认音色。",
                    14, NativeStoryWorld.readable(p.muted, p.panel), false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            gap(body, status, 3);
            ScrollView scroll = new ScrollView(a);
            scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            AlertDialog detail = alert().setTitle(displayName)
                    .setView(scroll)
                    .setNegativeButton("关闭", null)
                    .create();
            // Callbacks compare against this captured stamp through current(), so a settings reply
            // that arrives after the screen has moved on is dropped.
            int generation = stamp;
            Button voiceButton = NativeStoryWorld.button(a, p,
                    "设置角色音色", false, null);
            // For story roles the button starts hidden. It is shown only after the settings reply
            // finds the role in cast and story is non-null. Otherwise it is visible at once, and
            // refreshVoice does nothing.
            voiceButton.setVisibility(generatedRole ? View.GONE : View.VISIBLE);
            AlertDialog detailPanel = detail;
            Button sharedVoiceButton = voiceButton;
            boolean storyRole = generatedRole;
            Runnable refreshVoice = () -> {
                // refreshVoice is also handed to bookVoicePicker so it can rerun after a change.
                // It must bail out once the dialog has closed.
                if (!storyRole || !detailPanel.isShowing()) {
                    return;
                }
                api.get(chatPath(settingsPerson, "/settings"),
                        settings -> {
                    // The reply is applied only while this detail dialog is still the one held in
                    // castDialog. A late reply for a closed or replaced dialog must not touch its
                    // views.
                    if (!current(generation) || castDialog != detail) {
                        return;
                    }
                    if (!settings.isSuccessful()) {
                        status.setText(settings.message("无法读取角色音色"));
                        return;
                    }
                    String speaker = settings.data.optString("main_voice");
                    // The role counts as using the persona voice when persona_voice_speaker names
                    // it. When that key is absent, only the "character" role with a non-empty
                    // main_voice inherits. With no key and main_voice "A", roleId "character"
                    // inherits and any other id does not.
                    boolean inherited = roleId.equals(
                            settings.data.optString("persona_voice_speaker"))
                            || (!settings.data.has("persona_voice_speaker")
                            && "character".equals(roleId)
                            && !speaker.isEmpty());
                    if (inherited) {
                        status.setText(speaker.isEmpty()
                                ? "沿用人设音色，可在人设设置中修改。"
                                : "人设音色 · " + speaker);
                        sharedVoiceButton.setVisibility(View.GONE);
                        return;
                    }
                    status.setText("未单独设置时使用世界书默认音色。");
                    JSONArray characters = NativeStoryWorld.array(settings.data,
                            "cast");
                    for (int position = 0; position < characters.length();
                         position++) {
                        JSONObject character = characters.optJSONObject(position);
                        if (character == null
                                || !roleId.equals(character.optString("id"))) {
                            continue;
                        }
                        String voice = character.optString("voice_name");
                        status.setText(!voice.isEmpty()
                                ? (character.optInt("profile_id") > 0
                                ? "已选音色 · "
                                : "默认音色 · ") + voice
                                : "未单独设置时使用世界书默认音色。");
                        if (story != null) {
                            sharedVoiceButton.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                });
            };
            if (story != null) {
                sharedVoiceButton.setOnClickListener(value ->
                        bookVoicePicker(story, role, 0, detailPanel,
                                refreshVoice));
                gap(body, sharedVoiceButton, 8);
            }
            // With a session, the avatar book comes from the session. Without one, it comes from
            // the story itself.
            JSONObject avatarBook = session != null
                    ? session.optJSONObject("avatar_book") : story;
            // The avatar editor needs a personal book with a positive version and a role other
            // than the narrator. Outside a session the book must also be editable. Every other
            // case shows the static image.
            if (avatarBook != null
                    && avatarBook.optString("id").startsWith("personal-")
                    && avatarBook.optInt("version") > 0
                    && !roleId.equals("narrator")
                    && (session != null || avatarBook.optBoolean("editable"))) {
                new CastAvatarEditor(detailPanel, header, avatarBook,
                        story, role, session).mount();
            } else {
                String art = safeCastArt(role.optString("avatar_url"));
                // The roster artwork is used only when the role has no usable avatar_url.
                String fallback = rosterArtwork(role, session);
                header.addView(roleImage(art.isEmpty() ? fallback : art, bookCover(story)),
                        new LinearLayout.LayoutParams(NativeStoryWorld.dp(a, 64), NativeStoryWorld.dp(a, 64)));
            }
            showCastDialog(detailPanel, anchor);
            // This must run after showCastDialog, because refreshVoice returns early while
            // detailPanel is not showing.
            refreshVoice.run();
        }

        private RadioButton storyRadio(String text) {
            RadioButton item = new RadioButton(a);
            // RadioGroup tracks checks by view id, and the gender check compares against
            // male.getId().
            item.setId(View.generateViewId());
            item.setText(text);
            item.setTextColor(p.text);
            item.setTextSize(15);
            item.setMinHeight(NativeStoryWorld.dp(a, 48));
            NativeStoryWorld.padding(item, a, 8, 8, 9, 8);
            // The first matching state set wins, so checked must come before the empty set, which
            // matches everything else.
            item.setButtonTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[]{}},
                    new int[]{p.primary, p.muted}));
            item.setBackground(NativeStoryWorld.ripple(p, p.panel, NativeStoryWorld.dp(a, 13)));
            return item;
        }

        private LinearLayout identityForm(String story, Runnable refresh,
                                          JSONObject unfinished, JSONObject previous) {
            JSONObject world = unfinished.optJSONObject("book");
            JSONArray options = world == null
                    ? new JSONArray() : NativeStoryWorld.array(world, "identity_options");
            boolean selectable = options.length() > 0;
            LinearLayout body = section();
            TextView mark = NativeStoryWorld.text(a, "旁白", 13, p.primary, true);
            NativeStoryWorld.padding(mark, a, 2, 0, 0, 5);
            body.addView(mark);
            TextView question = NativeStoryWorld.text(a, "请问应该怎么称呼你？", 19,
                    p.onGlass, true);
            question.setBackground(NativeStoryWorld.glassSurface(p, a, true, 17));
            NativeStoryWorld.padding(question, a, 14, 8, 14, 8);
            body.addView(question, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView nameLabel = NativeStoryWorld.text(a, "剧情称呼", 16, p.text, true);
            EditText nameInput = NativeStoryWorld.edit(a, p,
                    "输入你在剧情中的名字", 32, false);
            nameInput.setId(View.generateViewId());
            nameLabel.setLabelFor(nameInput.getId());
            if (previous != null) {
                nameInput.setText(previous.optString("player_name", ""));
            }
            gap(body, nameLabel, 8);
            gap(body, nameInput, 8);
            EditText profileInput = playerProfileField(body, previous);
            copy(body, "选择只影响本次剧情存档，不会修改你的账号资料。", 13);
            RadioGroup identityGroup = new RadioGroup(a);
            identityGroup.setOrientation(LinearLayout.VERTICAL);
            if (selectable) {
                heading(body, "你想以什么身份开局？", 16);
                gap(body, identityGroup, 8);
                for (int index = 0; index < options.length(); index++) {
                    JSONObject identity = options.optJSONObject(index);
                    if (identity == null) {
                        continue;
                    }
                    String overview = identity.optString("overview");
                    // The label is numbered from 1 and adds the overview on a second line when it
                    // is present. The tag carries the id that becomes identity_id.
                    RadioButton option = storyRadio((index + 1) + ". " + identity.optString("name") + (overview.isEmpty() ? "" : "\n" + overview));
                    option.setTag(identity.optString("id"));
                    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.bottomMargin = NativeStoryWorld.dp(a, 8);
                    identityGroup.addView(option, params);
                }
            }
            heading(body, "你的性别", 16);
            RadioGroup genderGroup = new RadioGroup(a);
            genderGroup.setOrientation(LinearLayout.HORIZONTAL);
            gap(body, genderGroup, 8);
            RadioButton male = storyRadio("男");
            RadioButton female = storyRadio("女");
            // Zero width with weight 1 on both buttons splits the row evenly.
            RadioGroup.LayoutParams maleParams = new RadioGroup.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            RadioGroup.LayoutParams femaleParams = new RadioGroup.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            femaleParams.leftMargin = NativeStoryWorld.dp(a, 8);
            genderGroup.addView(male, maleParams);
            genderGroup.addView(female, femaleParams);
            int generation = stamp;
            EditText nameBox = nameInput;
            EditText profileBox = profileInput;
            Button submit = NativeStoryWorld.button(a, p, previous == null ? "开始剧情" : "以此身份重开", true,
                    new NativeStoryWorld$Screen$IdentityFormRunnable(this, generation, genderGroup, identityGroup,
                            selectable, nameBox, unfinished, previous, profileBox, male, story, refresh));
            Button finalSubmit = submit;
            RadioGroup genderLock = genderGroup;
            RadioGroup identityLock = identityGroup;
            boolean requireIdentity = selectable;
            // Submit is enabled once a gender is chosen, and also an identity when options exist.
            // It runs once here for the initial state and again on every check change.
            Runnable enableSubmit = () -> finalSubmit.setEnabled(
                    genderLock.getCheckedRadioButtonId() != -1
                            && (!requireIdentity || identityLock.getCheckedRadioButtonId() != -1));
            enableSubmit.run();
            identityGroup.setOnCheckedChangeListener((group, checked) -> enableSubmit.run());
            genderGroup.setOnCheckedChangeListener((group, checked) -> enableSubmit.run());
            gap(body, finalSubmit, 0);
            return body;
        }

        void submitIdentity(int generation, RadioGroup genderGroup, RadioGroup identityGroup,
                            boolean selectable, EditText nameBox, JSONObject unfinished, JSONObject previous,
                            EditText profileBox, RadioButton male, String story, Runnable refresh) {
            // This repeats the enable rule so a click that races a state change cannot submit
            // without a gender.
            if (!current(generation) || busy
                    || genderGroup.getCheckedRadioButtonId() == -1) {
                return;
            }
            // With nothing checked the id is -1, so this lookup yields null. When no identity
            // options exist, the group stays empty and identity_id is never sent.
            View selectedIdentity = identityGroup.findViewById(identityGroup.getCheckedRadioButtonId());
            if (selectable && selectedIdentity == null) {
                return;
            }
            // The name is trimmed and then NFC-normalised, so composed and decomposed input
            // yield the same text. A name that is only whitespace is rejected.
            String name = Normalizer.normalize(nameBox.getText().toString().trim(),
                    Normalizer.Form.NFC);
            if (name.isEmpty()) {
                nameBox.setError("请填写剧情称呼");
                nameBox.requestFocus();
                return;
            }
            // A first start sends only the unfinished run's revision. A restart rebuilds the
            // payload from the previous run.
            JSONObject body2 = previous == null
                    ? NativeStoryWorld.json("revision", unfinished.optInt("revision"))
                    : runPayload(previous);
            NativeStoryWorld.put(body2, "player_name", name);
            NativeStoryWorld.put(body2, "player_profile", Normalizer.normalize(
                    profileBox.getText().toString().trim(), Normalizer.Form.NFC));
            NativeStoryWorld.put(body2, "player_gender",
                    genderGroup.getCheckedRadioButtonId() == male.getId()
                            ? "male" : "female");
            if (selectedIdentity != null) {
                NativeStoryWorld.put(body2, "identity_id", String.valueOf(
                        selectedIdentity.getTag()));
            }
            hideKeys(nameBox);
            progress(story,
                    previous == null ? "start" : "restart",
                    body2, refresh);
        }

        private EditText playerProfileField(LinearLayout section, JSONObject previous) {
            TextView label = NativeStoryWorld.text(a, "身份与性格（选填）", 16,
                    p.text, true);
            EditText input = NativeStoryWorld.edit(a, p,
                    "如：从外地来的书生，善于观察，不擅长打斗", 400, true);
            input.setId(View.generateViewId());
            label.setLabelFor(input.getId());
            input.setMinLines(3);
            input.setText(previous == null
                    ? "" : previous.optString("player_profile", ""));
            gap(section, label, 9);
            gap(section, input, 6);
            // The 400 stated here matches the limit passed to edit above.
            copy(section, "最多 400 字。只用于对话中的人物设定，不改变剧情条件、好感或金币。", 13);
            return input;
        }

        private void editPlayerProfile(JSONObject state, View anchor) {
            // Editing is refused while busy, while a turn is pending, without a session, or after
            // the story has expired.
            if (busy || state.optBoolean("pending") || storySession.isEmpty()
                    || storyExpired()) return;
            dismissStoryPicker();
            LinearLayout body = section();
            JSONObject identity = state.optJSONObject("identity");
            if (identity != null) {
                copy(body, "当前剧情身份："
                        + identity.optString("name") + "（保留不变）", 14);
            }
            TextView nameLabel = NativeStoryWorld.text(a, "剧情称呼", 16,
                    p.text, true);
            EditText nameInput = NativeStoryWorld.edit(a, p,
                    "输入剧情中的名字", 32, false);
            nameInput.setId(View.generateViewId());
            nameLabel.setLabelFor(nameInput.getId());
            nameInput.setText(state.optString("player_name", ""));
            body.addView(nameLabel);
            gap(body, nameInput, 6);
            EditText profileInput = playerProfileField(body, state);
            TextView status = NativeStoryWorld.text(a, "", 14,
                    NativeStoryWorld.readable(p.text, p.panel), false);
            status.setVisibility(View.GONE);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            gap(body, status, 6);
            int generation = stamp;
            // The path is fixed to the person at open time, so the save targets the same chat even
            // if settingsPerson changes meanwhile.
            String book = settingsPerson;
            Button submit = NativeStoryWorld.button(a, p, "保存身份",
                    true, null);
            gap(body, submit, 6);
            showStoryPicker("编辑我的身份", body, anchor);
            // showStoryPicker may leave no dialog. The captured instance lets later callbacks
            // ignore a picker that has since been replaced.
            AlertDialog picker = storyPicker;
            if (picker == null) return;
            submit.setOnClickListener(ignored -> {
                if (!current(generation) || busy || storyExpired()
                        || storyPicker != picker) {
                    return;
                }
                String name = Normalizer.normalize(nameInput.getText().toString().trim(),
                        Normalizer.Form.NFC);
                if (name.isEmpty()) {
                    nameInput.setError("请填写剧情称呼");
                    nameInput.requestFocus();
                    return;
                }
                JSONObject payload = runPayload(state);
                NativeStoryWorld.put(payload, "story_session_id", storySession);
                NativeStoryWorld.put(payload, "player_name", name);
                NativeStoryWorld.put(payload, "player_profile", Normalizer.normalize(
                        profileInput.getText().toString().trim(), Normalizer.Form.NFC));
                hideKeys(nameInput);
                // Everything that could resend or close the dialog is locked until the reply
                // arrives, and it is unlocked again on failure.
                lockReply(true);
                submit.setEnabled(false);
                picker.setCancelable(false);
                picker.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setEnabled(false);
                nameInput.setEnabled(false);
                profileInput.setEnabled(false);
                status.setText("正在保存…");
                status.setVisibility(View.VISIBLE);
                api.post(chatPath(book,
                        "/player-profile"), payload, response ->
                        {
                            if (!current(generation) || storyPicker != picker) {
                                return;
                            }
                            // An ended presence closes the whole screen, whether or not the rest
                            // of the reply reports success.
                            if ("story_presence_ended".equals(
                                    response.data.optString("code"))) {
                                close();
                                return;
                            }
                            // A failed update of the presence counts as a failed save, so the form
                            // is unlocked for a retry.
                            if (!response.isSuccessful()
                                    || !updatePresence(response.data)) {
                                if (current(generation)) {
                                    lockReply(false);
                                    picker.setCancelable(true);
                                    picker.getButton(DialogInterface.BUTTON_NEGATIVE)
                                            .setEnabled(true);
                                    submit.setEnabled(true);
                                    nameInput.setEnabled(true);
                                    profileInput.setEnabled(true);
                                    status.setText(response.message("未能保存身份，请重试。"));
                                }
                                return;
                            }
                            // Local state takes the server's stored values. It falls back to the
                            // submitted name, or an empty profile, when the server omits them.
                            NativeStoryWorld.put(state, "player_name", response.data.optString(
                                    "player_name", name));
                            NativeStoryWorld.put(state, "player_profile", response.data.optString(
                                    "player_profile", ""));
                            lockReply(false);
                            picker.dismiss();
                            toast("身份已保存，剧情进度不变");
                        });
            });
        }

        private void manage(String book, JSONObject story, Runnable refresh) {
            if (busy) return;
            showAlert(alert().setTitle("管理剧情绑定")
                    .setMessage("当前：《" + story.optString("title") + "》")
                    .setPositiveButton("更换世界书",
                            (pick, which)
                                    -> selectFor(book, refresh))
                    .setNeutralButton("解除绑定", (ask, which) -> bind(book, null, refresh, null))
                    .setNegativeButton("返回", null).create());
        }

        private void showStoryPicker(String title, LinearLayout content, View focus) {
            // At most one picker is open at a time, and none for a stale screen or a hidden
            // window.
            if (!current(stamp) || storyPicker != null || !window.isShown()) {
                return;
            }
            int marker = stamp;
            ScrollView scroller = new ScrollView(a);
            scroller.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            scroller.setFocusableInTouchMode(true);
            scroller.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            AlertDialog opened = alert().setTitle(title).setView(scroller)
                    .setNegativeButton("关闭", null).create();
            storyPicker = opened;
            opened.setCanceledOnTouchOutside(false);
            opened.setOnDismissListener(ignored -> {
                // dismissStoryPicker clears the field before dismissing, so this early return
                // skips focus restoring on programmatic closes. It also ignores an older dialog
                // whose dismissal arrives after a newer picker opened.
                if (storyPicker != opened) return;
                storyPicker = null;
                if (current(marker) && focus != null && focus.isShown()) {
                    focus.requestFocus();
                }
            });
            showAlert(opened);
            // The window is only available once the dialog is shown, so this follows showAlert.
            if (opened.getWindow() != null) {
                opened.getWindow().setSoftInputMode(
                        android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                                | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // With FOCUS_BEFORE_DESCENDANTS the scroller takes focus ahead of any input inside it,
            // which, with the hidden soft-input mode, keeps the keyboard down when the picker
            // opens.
            scroller.requestFocus();
        }

        /**
         * The first personal URL saves the current avatar as the default. Later personal URLs keep
         * that saved default, so changing from personal A to personal B still restores the
         * original. An empty URL restores it only if a personal avatar was set, then drops both
         * markers.
         */
        private static void updateAvatar(JSONObject identity, String url) {
            if (url.isEmpty()) {
                if (identity.optBoolean("personal_avatar")) {
                    put(identity, "avatar_url", identity.optString("default_avatar_url"));
                }
                identity.remove("personal_avatar");
                identity.remove("default_avatar_url");
            } else {
                if (!identity.optBoolean("personal_avatar")) {
                    put(identity, "default_avatar_url", identity.optString("avatar_url"));
                }
                put(identity, "personal_avatar", true);
                put(identity, "avatar_url", url);
            }
        }

        private void dismissStoryPicker() {
            AlertDialog opened = storyPicker;
            storyPicker = null;
            if (opened != null) opened.dismiss();
        }

        private void progress(String personId, String action, JSONObject request, Runnable recover) {
            // Ignored while busy, after the story expires, or without a session id.
            if (busy || storyExpired() || storySession.isEmpty()) return;
            put(request, "story_session_id", storySession);
            // Stop any voice still queued from the previous round.
            stopRoundVoice();
            lockReply(true);
            error("正在保存剧情进度…");
            int started = stamp;
            // For start and restart, if the request is still pending after 3.2 s, the saved state
            // is read back. A matching save with run revision 0 is shown, so a slow or lost
            // response need not block the player.
            if ("start".equals(action) || "restart".equals(action)) {
                UI.postDelayed(() -> {
                    if (!current(started) || !busy) return;
                    error("正在核对已保存的进度…");
                    readPlay(personId, started, 0, read -> {
                        if (busy && read.isSuccessful()) {
                        JSONObject found = read.data.optJSONObject("run");
                        JSONObject savedBinding = read.data.optJSONObject("binding");
                        JSONObject savedIdentity = found == null ? null : found.optJSONObject("identity");
                        // A request without identity_id matches any saved identity; otherwise the
                        // saved identity id must be equal.
                        boolean samePlayer = !request.has("identity_id") || (savedIdentity != null
                                && request.optString("identity_id").equals(savedIdentity.optString("id")));
                        boolean committed = found != null && samePlayer
                                && request.optString("player_name").equals(found.optString("player_name"))
                                && request.optString("player_profile").equals(found.optString("player_profile"))
                                && request.optString("player_gender").equals(found.optString("player_gender"))
                                && found.optInt("revision", -1) == 0
                                // Start matches on the binding revision; restart needs a run
                                // other than the one in the request.
                                && ("start".equals(action)
                                ? savedBinding != null && savedBinding.optInt("revision", -1)
                                == request.optInt("revision")
                                : !request.optString("run_id").equals(found.optString("id")));
                        if (committed) {
                            showSavedProgress(personId, recover, read.data);
                        }
                        }
                    });
                }, 3200);
            }
            api.post(chatPath(personId, "/" + action), request, response -> {
                // Responses for a screen whose stamp has since changed are dropped.
                if (!current(started)) return;
                if (!response.isSuccessful()) {
                    // Only a failure releases the reply lock here.
                    lockReply(false);
                    if ("story_presence_ended".equals(response.data.optString("code"))) {
                        // The story presence has ended on the server.
                        close();
                        return;
                    }
                    dismissStoryPicker();
                    failureWithRefresh(response, "身份未确认，请刷新存档后再继续", () -> play(personId, recover));
                    return;
                }
                if (updatePresence(response.data)) {
                    showSavedProgress(personId, recover, response.data);
                }
            });
        }

        private void showSavedProgress(String personId, Runnable recover, JSONObject response) {
            talkKey = "";
            talkId = "";
            renderPlay(personId, recover, response, true);
            JSONObject run = response.optJSONObject("run");
            if (run == null) return;
            JSONArray turns = array(run, "turns");
            int startedSession = stamp;
            // Only a run whose single turn is the opening gets voiced.
            JSONObject opening = turns.length() == 1 ? turns.optJSONObject(0) : null;
            if (opening != null && opening.optBoolean("opening") && soundEnabled()) {
                // Voicing waits at most 3 s from now; at an 80 ms poll that is about 37 retries
                // before it gives up silently.
                long deadline = SystemClock.uptimeMillis() + 3000;
                // Clearing or replacing openingVoice cancels this task at its next run, since each
                // run first checks that it is still the current one.
                openingVoice = new Runnable() {
                    @Override
                    public void run() {
                        // A newer task has replaced this one.
                        if (openingVoice != this) return;
                        if (!current(startedSession) || busy || !soundEnabled()
                                || storySession.isEmpty() || storyExpired()
                                || !window.isAttachedToWindow()
                                || SystemClock.uptimeMillis() >= deadline) {
                            openingVoice = null;
                            return;
                        }
                        // Wait until the window is visible and focused, up to the deadline.
                        if (window.isShown() && window.hasWindowFocus()) {
                            openingVoice = null;
                            JSONArray parts = spokenParts(opening);
                            for (int part = 0; part < parts.length(); part++) {
                                JSONObject chunk = parts.optJSONObject(part);
                                if (chunk != null) enqueueVoice(personId, run, opening, chunk);
                            }
                        } else {
                            UI.postDelayed(this, 80);
                        }
                    }
                };
                UI.post(openingVoice);
            }
        }

        private TextView displayPart(JSONObject run, JSONObject message, String role, boolean typing) {
            // A missing cast entry gives the speaker name "旁白" and no art.
            JSONObject cast = "narrator".equals(role)
                    ? run.optJSONObject("narrator") : storyActor(run, role);
            TextView output = appendStoryBubble(role, cast == null
                    ? "旁白" : cast.optString("name", "旁白"), "",
                    cast == null ? "" : safeCastArt(cast.optString("avatar_url"))
            );
            // A typing bubble starts empty and is filled in later.
            if (!typing) setStoryText(output, message.optString("text"),
                    NativeChatBubbleAppearance.storyThought(message, role));
            return output;
        }

        private TextView appendStoryBubble(String role, String speaker, String text, String avatarUrl) {
            boolean local = "user".equals(role);
            TextView message = embedded == null
                    ? NativeChatView.Screen.renderStoryBubble(
                    a, timelineMessages, local ? "user" : "assistant", text, "")
                    : embedded.chat.appendStoryBubble(
                    timelineMessages, local ? "user" : "assistant", text, "");
            message.setTag("story-dialogue-text");
            // This assumes both bubble renderers return text nested in a LinearLayout row inside a
            // LinearLayout container; any other structure throws a ClassCastException here.
            LinearLayout row = (LinearLayout) message.getParent();
            LinearLayout container = (LinearLayout) row.getParent();
            container.setTag("story-message-bubble");
            if (!local) {
                TextView name = text(a, speaker, 12,
                        readable(p.muted, p.bg), true);
                padding(name, a, 6, 2, 6, 2);
                WorldbookGlassChrome.speaker(name, p);
                row.addView(name, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Only non-user bubbles record their speaker role.
            if (!local) bubbleSpeakers.put(container, role);
            replaceStoryAvatar(container, speaker, avatarUrl, local ? "" : activeBookCover());
            return message;
        }

        /**
         * Only the first ImageView or child tagged "story-avatar-" is replaced, at the same index
         * with its layout params. A container without one is left unchanged.
         */
        private void replaceStoryAvatar(LinearLayout container, String speaker, String avatarUrl, String coverUrl) {
            for (int index = 0; index < container.getChildCount(); index++) {
                if (!(container.getChildAt(index) instanceof ImageView)
                        && !(container.getChildAt(index).getTag() instanceof String
                        && ((String) container.getChildAt(index).getTag()).startsWith("story-avatar-"))) continue;
                ViewGroup.LayoutParams params = container.getChildAt(index).getLayoutParams();
                container.removeViewAt(index);
                int avatarGlass = solid(p.glass, p.bg);
                FrameLayout avatar = new FrameLayout(a);
                avatar.setBackground(shape(avatarGlass, p.edge, dp(a, 8)));
                avatar.setClipToOutline(true);
                avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                // Tag the avatar with its speaker's name.
                avatar.setTag("story-avatar-" + speaker);
                TextView label = text(a, initial(speaker), 15,
                        readable(p.onGlass, avatarGlass), true);
                label.setGravity(Gravity.CENTER);
                avatar.addView(label, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A speaker without art falls back to the book cover. User bubbles pass an empty
                // cover and so show only the initial.
                String displayedAvatar = avatarUrl.isEmpty() ? coverUrl : avatarUrl;
                if (!displayedAvatar.isEmpty()) {
                    ImageView image = new ImageView(a);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The image starts hidden so the initial letter is what shows until the image
                    // is made visible.
                    image.setVisibility(View.GONE);
                    avatar.addView(image, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Avatars are shared by URL, so all bubbles using one URL bind through a
                    // single DialogueAvatar.
                    storyAvatars.computeIfAbsent(displayedAvatar, DialogueAvatar::new).bind(image, coverUrl);
                }
                container.addView(avatar, index, params);
                return;
            }
        }

        /**
         * Walks up to the ancestor that is a direct child of timelineMessages. If the message is
         * not inside it, the topmost View ancestor comes back, which is why the caller checks the
         * parent.
         */
        private View lane(TextView message) {
            View current = message;
            while (current != null && current.getParent() instanceof View
                    && current.getParent() != timelineMessages) {
                current = (View) current.getParent();
            }
            return current;
        }

        private void removeMessage(TextView message) {
            View lane = lane(message);
            if (lane != null && lane.getParent() == timelineMessages) {
                timelineMessages.removeView(lane);
            }
        }

        private boolean atStoryTail() {
            // A scroll view not yet laid out counts as at the tail; otherwise the bottom must be
            // within 72 dp.
            return !scroll.isLaidOut() || body.getBottom()
                    - scroll.getHeight() - scroll.getScrollY() <= dp(a, 72);
        }

        private void appendSceneMarker(JSONObject scene) {
            JSONObject node = scene.optJSONObject("node");
            // A scene without a titled node adds no marker.
            if (node == null || node.optString("title").isEmpty()) return;
            TextView label = text(a, "进入下一幕 · " + node.optString("title"),
                    13, readable(p.muted, p.bg), false);
            label.setTag("story-auto-scene");
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(p.bg);
            padding(label, a, 12, 7, 12, 7);
            timelineMessages.addView(label, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void onReplyResponse(JSONObject binding, JSONObject run,
                                     String personId, Runnable recover,
                                     int started, NativeApiClient.Response response) {
            // Apply the reread state only when it belongs to the same run; otherwise offer a refresh.
            if (!response.isSuccessful() || response.data.optJSONObject("run") == null
                    || !binding.optString("id").equals(response.data.optJSONObject("run").optString("id"))) {
                // Refresh removes its own button, then applies the run as it was before the
                // reread.
                failureWithRefresh(response, "回复已保存，请重新读取剧情", () -> {
                    View selected = receiptActions.findViewWithTag("story-refresh");
                    if (selected != null) receiptActions.removeView(selected);
                    applyReplyState(personId, recover, binding, run, started);
                });
                return;
            }
            put(run, "state", response.data);
            applyReplyState(personId, recover, binding, run, started);
        }

        private void showAction(JSONObject state) {
            JSONObject action = state.optJSONObject("action");
            error(action == null ? "" : action.optString("text"));
        }

        private void failureWithRefresh(NativeApiClient.Response response,
                                        String fallback, Runnable refresh) {
            error(response == null ? fallback : response.message(fallback));
            // Without receipt actions the button goes to the main actions row; each row gets at
            // most one refresh button.
            LinearLayout target = receiptActions == null ? actions : receiptActions;
            if (target.findViewWithTag("story-refresh") == null) {
                Button again = button(a, p, "刷新", false, refresh);
                again.setTag("story-refresh");
                target.addView(again);
            }
        }

        private JSONObject runPayload(JSONObject run) {
            return json("run_id", run.optString("id"), "revision", run.optInt("revision"));
        }

        private String personPath(String personId) {
            // The persona id is URL-encoded as one path segment.
            return "/api/story-worlds/personas/" + Uri.encode(personId);
        }

        private String chatPath(String personId, String suffix) {
            return personPath(personId) + suffix + "?mode=chat";
        }

        private void failure(LinearLayout container, NativeApiClient.Response response,
                             String fallback, Runnable retry) {
            LinearLayout card = section();
            copy(card, response.message(fallback), 15);
            card.addView(button(a, p, "重试", false, retry));
            gap(container, card, 10);
        }

        private void chooseDocument() {
            remember();
            // The stamp is read when the pick returns, so a screen advanced in the meantime reads
            // under its new stamp.
            pickDocument(false, (screen, uri) -> screen.readDocument(uri, screen.stamp));
        }

        private void pickDocument(boolean filterMime, BiConsumer<Screen, Uri> receiver) {
            pickDocument(filterMime, "*/*", receiver);
        }

        void pickWorkspaceImage(java.util.function.Consumer<Uri> receiver) {
            pickDocument(false, "image/*",
                    (screen, uri) -> receiver.accept(uri));
        }

        private void pickDocument(
                boolean filterMime, String type, BiConsumer<Screen, Uri> receiver) {
            // Only one pick may be pending per activity, and none while busy; a second call is
            // ignored and its receiver is never called.
            if (busy || DOCUMENTS.get(a) != null) return;
            // The entry is registered before the picker starts so the result can find it. It is
            // removed again if the picker cannot start.
            DOCUMENTS.put(a, new Result(this, receiver));
            android.content.Intent request = new android.content.Intent(
                    android.content.Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(android.content.Intent.CATEGORY_OPENABLE)
                    .setType(type);
            if (filterMime) {
                request.putExtra(android.content.Intent.EXTRA_MIME_TYPES,
                        new String[]{"text/plain", "application/octet-stream"});
            }
            try {
                a.startActivityForResult(request, 23345);
            } catch (RuntimeException failed) {
                DOCUMENTS.remove(a);
                error("无法打开系统文件选择器");
            }
        }

        void pickNovel(NativeStoryWorldNovelText.Limits limits,
                       java.util.function.Consumer<java.util.ArrayList<NativeStoryWorldNovelText.Chapter>> receiver) {
            pickDocument(true, (current, uri) -> {
                current.busy = true;
                current.error("正在核对 UTF-8 TXT 的章节和字数…");
                int started = current.stamp;
                FILES.execute(() -> {
                    java.util.ArrayList<NativeStoryWorldNovelText.Chapter> parsed = null;
                    // An IllegalArgumentException from the reader supplies its own message; any
                    // other failure keeps this default.
                    String failed = "无法读取所选 TXT 文件。";
                    try (java.io.InputStream input = a.getContentResolver().openInputStream(uri)) {
                        parsed = NativeStoryWorldNovelText.read(input, limits);
                    } catch (IllegalArgumentException invalid) {
                        failed = invalid.getMessage();
                    } catch (Exception ignored) {
                    }
                    java.util.ArrayList<NativeStoryWorldNovelText.Chapter> result = parsed;
                    String detail = failed;
                    UI.post(() -> {
                        // A result for a stale screen is discarded without touching busy or
                        // calling the receiver.
                        if (!current.current(started)) return;
                        current.busy = false;
                        if (result == null) current.error(detail);
                        else receiver.accept(result);
                    });
                });
            });
        }

        /**
         * Validation runs on the file thread; exactly one of the callbacks gets the outcome, and
         * only while the screen is still current.
         */
        void checkNovel(NativeStoryWorldNovelText.Limits limits,
                        java.util.ArrayList<NativeStoryWorldNovelText.Chapter> chapters,
                        int required, int maximum,
                        java.util.function.Consumer<java.util.ArrayList<NativeStoryWorldNovelText.Chapter>> accepted,
                        java.util.function.Consumer<String> rejected) {
            int started = stamp;
            FILES.execute(() -> {
                try {
                    java.util.ArrayList<NativeStoryWorldNovelText.Chapter> valid =
                            NativeStoryWorldNovelText.validate(
                                    chapters, limits, required, maximum);
                    UI.post(() -> {
                        if (current(started)) accepted.accept(valid);
                    });
                } catch (IllegalArgumentException invalid) {
                    String detail = invalid.getMessage();
                    UI.post(() -> {
                        if (current(started)) rejected.accept(detail);
                    });
                }
            });
        }

        private void readDocument(Uri uri, int started) {
            if (busy) return;
            busy = true;
            error("正在检查世界书文件…");
            FILES.execute(() -> {
                JSONObject parsed = null;
                String failed = "无法读取文件，请选择星灵剧情世界书格式的 UTF-8 JSON";
                try {
                    JSONObject document;
                    try (InputStream input = a.getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IllegalArgumentException();
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) >= 0;) {
                            // The check runs before each write, so the buffer never holds more
                            // than 950,000 bytes: with 949,000 stored, an 8,192-byte read is
                            // refused instead of growing the buffer to 957,192 bytes.
                            if (bytes.size() + read > 950_000) throw new FileSize();
                            bytes.write(buffer, 0, read);
                        }
                        // A fresh decoder reports malformed input by throwing instead of
                        // substituting replacement characters, so a file that is not valid UTF-8
                        // ends with the default message rather than being parsed as altered text.
                        String text = StandardCharsets.UTF_8.newDecoder()
                                .decode(java.nio.ByteBuffer.wrap(bytes.toByteArray())).toString();
                        // A leading byte-order mark would make the JSON parser reject the text, so
                        // it is dropped before parsing.
                        if (text.startsWith("\uFEFF")) text = text.substring(1);
                        document = new JSONObject(text);
                    }
                    // The message is cleared only after parsing succeeds; any earlier throw leaves
                    // either the size message or the default one.
                    failed = null;
                    parsed = document;
                } catch (FileSize large) {
                    failed = "世界书文件不能超过 950 KB";
                } catch (Exception | StackOverflowError invalid) {
                    // Malformed or too deeply nested input keeps the default message.
                }
                JSONObject book = parsed;
                String error = failed;
                UI.post(() -> {
                    if (!current(started)) return;
                    busy = false;
                    if (book == null) error(error);
                    else saveBook(book);
                });
            });
        }

        /**
         * Ignored while another operation is running.
         */
        private void author() {
            if (!busy) newEditor(this::library);
        }

        void newEditor(Runnable exit) {
            fresh("新建世界书", exit);
            loading(body, "正在准备默认草稿…", WorldbookWorkspaceUi.LoadShape.EDITOR);
            // The session stamp and owner key are captured now. The callback then gives up unless
            // alive() still accepts both after the reply arrives.
            int session = stamp;
            String owner = api.worldbookSessionKey();
            api.get("/api/story-worlds/drafts/template", response -> {
                if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                long account = response.data.optLong("account_id");
                JSONObject defaults = response.data.optJSONObject("draft");
                // A missing account or draft template shows a failure with a retry that restarts
                // newEditor with the same exit.
                if (!response.isSuccessful() || account <= 0 || defaults == null) {
                    body.removeAllViews();
                    failure(body, response, "暂时无法新建世界书", () -> newEditor(exit));
                    return;
                }
                NativeStoryWorldAuthor editor = new NativeStoryWorldAuthor(this, exit, defaults,
                        null, null, account, item -> {
                        });
                editor.bindDraftRecovery(owner, false);
                editor.show();
            });
        }

        /** Lists the account's unfinished drafts with resume and delete actions. */
        private void showWorkingDrafts(int session, String owner, Runnable exit,
                                       NativeApiClient.Response response) {
            if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
            body.removeAllViews();
            long account = response.data.optLong("account_id");
            if (!response.isSuccessful() || account <= 0) {
                failure(body, response, "无法读取草稿", () -> workingDrafts(exit));
                return;
            }
            JSONArray items = NativeStoryWorld.array(response.data, "items");
            if (items.length() == 0) {
                copy(body, "没有未完成草稿。新建世界书并点击「保存草稿」，即可在这里继续编辑。", 15);
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id");
                int revision = item.optInt("revision");
                // Only well-formed draft ids are placed into request paths.
                if (!id.matches("[a-z0-9][a-z0-9_-]{0,63}") || revision < 1) continue;
                LinearLayout card = section();
                heading(card, item.optString("title", "未命名世界书"), 18);
                String updated = item.optString("updated_at");
                if (!updated.isEmpty()) copy(card, "更新：" + updated, 13);
                card.addView(NativeStoryWorld.button(a, p, "继续编辑", true,
                        new NativeStoryWorld$Screen$WorkingDraftsRunnable(this, id, session, owner, account, exit)));
                card.addView(NativeStoryWorld.button(a, p, "删除草稿", false, () -> {
                    // busy is checked here and again after confirmation, because another request
                    // can start while the dialog is open.
                    if (busy) return;
                    confirm("删除草稿？", "仅移除这份未完成草稿，不影响已保存的世界书。", "删除", () -> {
                        if (!WorldbookWorkspaceUi.alive(this, session, owner) || busy) return;
                        busy = true;
                        // Both revision and account travel with the delete, for example
                        // "/api/story-worlds/drafts/d1?revision=3&account_id=42".
                        api.delete("/api/story-worlds/drafts/" + id + "?revision=" + revision
                                + "&account_id=" + account, deleted -> {
                            if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                            busy = false;
                            if (deleted.isSuccessful()) workingDrafts(exit);
                            else error(deleted.message("未能删除，请刷新草稿列表后再试。"));
                        });
                    });
                }));
                gap(body, card, 10);
            }
        }

        private void talk(String worldId, Runnable exit, JSONObject book, JSONObject run, EditText input) {
            // Sending is refused while busy, closed, expired, unable to compose, or without a
            // story session.
            if (closed || busy || storyExpired() || input == null || !canCompose()
                    || storySession.isEmpty()) return;
            String message = input.getText().toString().trim();
            if (message.isEmpty()) {
                input.setError("请输入消息");
                return;
            }
            // Length is counted in code points, so a character outside the Basic Multilingual
            // Plane counts once toward the 900 limit.
            if (message.codePointCount(0, message.length()) > 900) {
                input.setError("剧情消息最多 900 字");
                return;
            }
            discardHint();
            stopRoundVoice();
            lockReply(true);
            // The input and the embedded chat draft are cleared before the request is sent. The
            // text survives only in message and in the recovery object.
            input.setText("");
            if (embedded != null) embedded.storyDraft = "";
            // Resending the same message on the same run revision reuses its command id.
            String key = run.optString("id") + ":" + run.optInt("revision") + ":" + message;
            // A new UUID is made only when run id, revision or text change. For example, run "r1"
            // at revision 4 sending "hi" gives key "r1:4:hi" and keeps the same talkId on every
            // retry.
            if (!key.equals(talkKey)) {
                talkKey = key;
                talkId = UUID.randomUUID().toString();
            }
            TurnRecovery recovery = new TurnRecovery(worldId, exit, book, run, talkId, message, false);
            activeTurn = recovery;
            // submitting is set before begin() so the recovery starts in the submitting state.
            recovery.submitting = true;
            recovery.begin();
            scrollToStoryTail();
            JSONObject payload = runPayload(run);
            NativeStoryWorld.put(payload, "story_session_id", storySession);
            NativeStoryWorld.put(payload, "text", message);
            NativeStoryWorld.put(payload, "command_id", recovery.command);
            NativeStoryWorld.put(payload, "include_state", true);
            NativeStoryWorld.put(payload, "preview", true);
            api.post(chatPath(worldId, "/talk"), payload, recovery::submitted);
        }

        void openWorkingDraft(String draftId, int session, String owner, long account, Runnable exit) {
            if (busy) return;
            busy = true;
            error("正在打开草稿…");
            api.get("/api/story-worlds/drafts/" + draftId, response -> {
                if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                busy = false;
                JSONObject draft = response.data.optJSONObject("draft");
                JSONObject entry = response.data.optJSONObject("entry");
                // The draft opens only when the response's account matches the account the list
                // was loaded for.
                if (response.isSuccessful() && response.data.optLong("account_id") == account
                        && draft != null && entry != null) {
                    NativeStoryWorldAuthor editor = new NativeStoryWorldAuthor(this,
                            () -> workingDrafts(exit), draft, null, null, account, item -> {
                            });
                    editor.resumeDraft(draftId, entry.optInt("revision"));
                    editor.show();
                    return;
                }
                error(response.message("草稿无法打开，请重试。"));
            });
        }

        /** Applies the story state returned with a reply, re-reading the play when it is missing. */
        private void applyReplyState(String worldId, Runnable exit, JSONObject run, JSONObject reply,
                                     int token) {
            JSONObject state = reply.optJSONObject("state");
            JSONObject latest = state == null ? null : state.optJSONObject("run");
            // The returned state is applied only when it describes the run that was sent. A
            // missing state or a different run id falls through to re-reading the play.
            if (latest != null && run.optString("id").equals(latest.optString("id"))) {
                // Read before any turns are appended, so the view follows new content only if the
                // reader was already at the bottom.
                boolean atTail = atStoryTail();
                activePlay = state;
                playback = latest.optJSONObject("playback");
                // A changed revision on a run that has not ended means a new scene. Only the first
                // opening turn for that revision is shown.
                if (latest.optInt("revision") != run.optInt("revision") && !latest.optBoolean("ended")) {
                    appendSceneMarker(latest);
                    JSONArray turns = NativeStoryWorld.array(latest, "turns");
                    for (int i = 0; i < turns.length(); i++) {
                        JSONObject turn = turns.optJSONObject(i);
                        if (turn != null && turn.optBoolean("opening")
                                && turn.optInt("revision") == latest.optInt("revision")) {
                            String speaker = appendStoredTurn(latest, turn);
                            if (!speaker.isEmpty()) showSpeaker(worldId, latest, speaker);
                            break;
                        }
                    }
                }
                if (latest.optBoolean("ended")) appendEnding(worldId, exit, state, latest);
                lockReply(false);
                showAction(reply);
                if (atTail) scrollToStoryTail();
                return;
            }
            lockReply(true);
            error("正在同步剧情…");
            // When the re-read returns the same run, it is stored as reply.state. The recursive
            // call then finds a matching run and takes the first branch, so it re-reads at most
            // once per call.
            readPlay(worldId, token, 0, response -> {
                if (response.isSuccessful() && response.data.optJSONObject("run") != null) {
                    JSONObject loaded = response.data.optJSONObject("run");
                    if (run.optString("id").equals(loaded.optString("id"))) {
                        NativeStoryWorld.put(reply, "state", response.data);
                        applyReplyState(worldId, exit, run, reply, token);
                        return;
                    }
                }
                // The refresh action removes its own button before retrying, so repeated failures
                // do not stack buttons.
                failureWithRefresh(response, "回复已保存，请重新读取剧情", () -> {
                    View refresh = receiptActions.findViewWithTag("story-refresh");
                    if (refresh != null) receiptActions.removeView(refresh);
                    applyReplyState(worldId, exit, run, reply, token);
                });
            });
        }

        void saveBook(JSONObject payload) {
            // Catalog-editor permission is checked both before sending and when the reply arrives.
            // If it is lost meanwhile, the reply is dropped.
            if (busy || !WorldbookShelves.allowCatalogEditor(this)) return;
            String owner = api.worldbookSessionKey();
            busy = true; error("正在校验并保存私人世界书…");
            int session = stamp;
            api.post("/api/story-worlds/books", payload, response -> {
                if (!WorldbookWorkspaceUi.alive(this, session, owner)) return;
                if (!WorldbookShelves.allowCatalogEditor(this)) return;
                // busy is cleared only after the session and permission checks pass.
                busy = false;
                JSONObject saved = response.data.optJSONObject("book");
                if (response.isSuccessful() && saved != null) openSavedBook(saved);
                else error(response.message("没能保存世界书，请检查节点是否连通"));
            });
        }

        void openSavedBook(JSONObject saved) {
            if (!WorldbookShelves.allowCatalogEditor(this)) return;
            // catalogSaveReturn is one-shot and is cleared before it runs. A save started from
            // inside it therefore falls through to the personal shelf.
            Runnable catalog = catalogSaveReturn;
            if (catalog != null) {
                catalogSaveReturn = null;
                catalog.run();
                return;
            }
            // Browsing state is reset to the first personal page with no query, tags or offset, so
            // Back from details lands on a fresh library.
            source = "personal";
            page = 1;
            query = "";
            tags.clear();
            libraryOffset = 0;
            details(saved, null, this::library);
        }

        AlertDialog.Builder alert() {
            return new AlertDialog.Builder(a, p.light
                    ? android.R.style.Theme_Material_Light_Dialog_Alert
                    : android.R.style.Theme_Material_Dialog_Alert);
        }

        /** Shows the dialog and colours its buttons with the theme's primary text colour. */
        void showAlert(AlertDialog dialog) {
            // Nothing is shown once the screen is closed or the activity is finishing or
            // destroyed.
            if (closed || a.isFinishing() || a.isDestroyed()) return;
            // The dialog is shown first because AlertDialog only creates its buttons on show().
            dialog.show();
            TypedArray attributes = dialog.getContext().obtainStyledAttributes(
                    new int[]{android.R.attr.textColorPrimary});
            // The finally block recycles the TypedArray on the early return as well.
            try {
                ColorStateList text = attributes.getColorStateList(0);
                if (text == null) return;
                for (int button : new int[]{DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button view = dialog.getButton(button);
                    if (view != null) view.setTextColor(text);
                }
            } finally { attributes.recycle(); }
        }

        void confirm(String title, String body, String action, Runnable ok) {
            showAlert(alert().setTitle(title).setMessage(body).setNegativeButton("取消", null).setPositiveButton(action, (d, n) -> ok.run())
                    .create());
        }

        private View dialogPanel(AlertDialog dialog) {
            return dialog.getWindow() == null ? null : dialog.getWindow().findViewById(android.R.id.content);
        }

        /** Show a confirmation bubble and keep its scrim blocking until the bubble closes. */
        private void showAt(AlertDialog dialog, Rect source, Runnable positive) {
            if (!current(stamp)) return;
            boolean animate = canAnimate() && source != null;
            // Window animations are turned off and outside touches are ignored, so the custom
            // expand and collapse are the only motion. Every dismissal then goes through
            // closeAlert.
            if (animate && dialog.getWindow() != null) dialog.getWindow().setWindowAnimations(0);
            if (animate) dialog.setCanceledOnTouchOutside(false);
            showAlert(dialog);
            int session = stamp;
            if (animate) {
                expand(dialogPanel(dialog), source);
                // This replaces the default dismiss, so Cancel plays the collapse before the
                // dialog is removed.
                if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setOnClickListener(view -> closeAlert(dialog, source, null));
                // System Back is routed through the animated path too.
                dialog.setOnKeyListener((ignored, keyCode, event) -> {
                    if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                    // Both key actions for Back are consumed so the default cancel never runs. The
                    // close starts only on release.
                    if (event.getAction() == KeyEvent.ACTION_UP) closeAlert(dialog, source, null);
                    return true;
                });
            }
            // The positive action runs after the collapse, and only if the screen session is
            // unchanged by then.
            if (positive != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view ->
                        closeAlert(dialog, source, () -> { if (current(session)) positive.run(); }));
        }

        /** Play the reverse of {@link #expand} before the modal window is removed. */
        private void closeAlert(AlertDialog dialog, Rect source, Runnable after) {
            if (!dialog.isShowing()) return;
            View panel = dialogPanel(dialog);
            if (panel != null) {
                // The tag marks a close in progress, so a second tap or Back during the collapse
                // is ignored. expand also reads this tag so it does not start growing a panel that
                // is already closing.
                if (Boolean.TRUE.equals(panel.getTag())) return;
                panel.setTag(Boolean.TRUE);
            }
            // With no panel, collapse calls done at once and the dialog is dismissed without
            // animation.
            collapse(panel, source, () -> {
                dialog.dismiss();
                if (after != null) after.run();
            });
        }

        private void confirmAt(String title, String body, String action, Rect source,
                               Runnable ok) {
            showAt(alert().setTitle(title).setMessage(body).setNegativeButton("取消", null)
                    .setPositiveButton(action, null).create(), source, ok);
        }

        void toast(String text) {
            Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
        }

        LinearLayout section() {
            LinearLayout panel = column(a);
            panel.setBackground(shape(p.panel, p.edge, dp(a, 19)));
            padding(panel, a, 15, 12, 15, 14);
            return panel;
        }

        void heading(LinearLayout parent, String value, int size) {
            TextView label = text(a, value, size, p.text, true);
            padding(label, a, 0, 3, 0, 3);
            parent.addView(label);
        }

        void copy(LinearLayout parent, String value, int size) {
            // Empty text adds no view.
            if (value.isEmpty()) return;
            TextView label = text(a, value, size, p.muted, false);
            label.setLineSpacing(dp(a, 2), 1.08f);
            padding(label, a, 0, 4, 0, 4);
            parent.addView(label);
        }

        void gap(LinearLayout parent, View child, int marginDp) {
            LinearLayout.LayoutParams bottom = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottom.bottomMargin = dp(a, marginDp);
            parent.addView(child, bottom);
        }

        /** Coordinates are captured on screen, including animation translations. */
        private Rect rect(View view) {
            // Screen coordinates are used so the source button and the dialog panel, which sit in
            // different windows, share one coordinate space.
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return new Rect(location[0], location[1],
                    location[0] + view.getWidth(), location[1] + view.getHeight());
        }

        /** Map a source rectangle to translation and scale values for this view. */
        private float[] frame(View panel, Rect source) {
            // With pivots at 0,0 the result is {dx, dy, scaleX, scaleY} that lays the panel over
            // the source. Example: source (100,800) 200×60, panel on screen at (50,400) 600×300
            // with no translation gives {50, 400, 0.333, 0.2}. The current translation is added
            // back because the on-screen rect already includes it.
            if (panel == null || source == null || source.isEmpty()
                    || panel.getWidth() == 0 || panel.getHeight() == 0) return null;
            Rect local = rect(panel);
            return new float[]{
                    source.left - local.left + panel.getTranslationX(),
                    source.top - local.top + panel.getTranslationY(),
                    source.width() / (float) panel.getWidth(),
                    source.height() / (float) panel.getHeight()};
        }

        /** Invert the panel from its source button frame to the restored centred window. */
        private void expand(View panel, Rect source) {
            if (panel == null || source == null || source.isEmpty() || !canAnimate()) return;
            int session = stamp;
            // The panel stays invisible until its first pre-draw, when its laid-out size is known.
            // The listener removes itself, so this runs once.
            panel.setAlpha(0f);
            panel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    panel.getViewTreeObserver().removeOnPreDrawListener(this);
                    // A stale session or a close already in progress restores full opacity and
                    // skips the animation.
                    if (!current(session) || Boolean.TRUE.equals(panel.getTag())) {
                        panel.setAlpha(1f); return true;
                    }
                    float[] inverse = frame(panel, source);
                    if (inverse == null || !canAnimate()) { panel.setAlpha(1f); return true; }
                    panel.setPivotX(0f); panel.setPivotY(0f);
                    panel.setTranslationX(inverse[0]); panel.setTranslationY(inverse[1]);
                    panel.setScaleX(inverse[2]); panel.setScaleY(inverse[3]);
                    panel.setAlpha(.56f);
                    panel.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                            .alpha(1f).setInterpolator(EASE).setDuration(275).withLayer().start();
                    return true;
                }
            });
        }

        /** Reverse the expansion, then run done. */
        private void collapse(View panel, Rect source, Runnable done) {
            int session = stamp;
            // A panel that is not visible on screen, or whose frame cannot be computed, is
            // dismissed without animating.
            if (!canAnimate() || panel == null
                    || !panel.getGlobalVisibleRect(new Rect())) { done.run(); return; }
            float[] inverse = frame(panel, source);
            if (inverse == null) { done.run(); return; }
            // Any running expand is cancelled so the collapse starts from the panel's current
            // position.
            panel.animate().cancel();
            panel.setPivotX(0f); panel.setPivotY(0f);
            panel.animate().translationX(inverse[0]).translationY(inverse[1])
                    .scaleX(inverse[2]).scaleY(inverse[3]).alpha(.35f)
                    .setInterpolator(new PathInterpolator(.42f, 0f, .72f, .44f))
                    .setDuration(195).withLayer().withEndAction(() -> {
                        // done is skipped if the screen session changed during the 195 ms
                        // animation.
                        if (current(session)) done.run();
                    }).start();
        }

        private void details(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        private void launchBookChat(JSONObject book, String preferredCharacterId,
                                    Runnable back) {
            WorldbookPersonalEntry.open(this, book, null, back);
        }
        private void details(JSONObject book, Rect source, Runnable back, Runnable play) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        private void plazaBook(JSONObject book, Rect source, long shown, Runnable back) {
            details(book, source, back);
        }

        void openCatalogDetails(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        void openCatalogDetails(JSONObject book, Rect source, Runnable back, Runnable gallery) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        void openHomeSearchDetails(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.openHome(this, book, source, back);
        }

        final void plazaDetails(JSONObject book, Rect source, Runnable back) {
            WorldbookPersonalEntry.open(this, book, source, back);
        }

        void renderPersonalCast(LinearLayout content, JSONObject book) {
            renderBookCast(content, book);
        }

        void workingDrafts(Runnable exit) {
            HomeWorkingDrafts.showNative(this, exit);
        }

        // Circular avatar that scales its artwork to cover the bounds.
        private static final class CastThumbnail extends Drawable {

            final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path circle = new Path();
            Drawable art;
            boolean centered;
            CastThumbnail(Drawable image, int color) {
                art = image;
                fill.setColor(color);
            }

            CastThumbnail(Drawable image, int color, boolean centered) {
                art = image;
                this.centered = centered;
                fill.setColor(color);
            }

            void assign(Drawable image) {
                art = image;
                invalidateSelf();
            }

            @Override protected void onBoundsChange(Rect bounds) {
                circle.reset();
                // The radius is half the shorter side, so non-square bounds still get a circle.
                circle.addCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.min(bounds.width(), bounds.height()) / 2f, Path.Direction.CW);
            }

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int saved = canvas.save();
                canvas.clipPath(circle);
                canvas.drawRect(bounds, fill);
                if (art != null) {
                    // Intrinsic sizes are -1 for drawables without one; clamping to 1 avoids
                    // dividing by zero or a negative value.
                    int imageWidth = Math.max(1, art.getIntrinsicWidth());
                    int imageHeight = Math.max(1, art.getIntrinsicHeight());
                    // Cover scaling: the larger ratio fills both sides and crops the rest. A
                    // 100x100 circle with a 50x100 image gives scale max(2, 1) = 2, so the image
                    // is drawn at 100x200. Uncentered, its top aligns with the bounds and the
                    // bottom is clipped; centered, top is -50 relative to the bounds.
                    float scale = Math.max(bounds.width() / (float) imageWidth,
                        bounds.height() / (float) imageHeight);
                    float scaledWidth = imageWidth * scale;
                    int width = Math.round(scaledWidth);
                    int height = Math.round(imageHeight * scale);
                    int left = Math.round(bounds.exactCenterX() - scaledWidth / 2f);
                    int top = centered
                        ? Math.round(bounds.exactCenterY() - height / 2f)
                        : bounds.top;
                    art.setBounds(left, top, left + width, top + height);
                    art.draw(canvas);
                }
                canvas.restoreToCount(saved);
            }

            @Override public void setAlpha(int alpha) {
                fill.setAlpha(alpha);
                if (art != null) {
                    art.setAlpha(alpha);
                }
                invalidateSelf();
            }

            @Override public void setColorFilter(ColorFilter colorFilter) {
                if (art != null) {
                    art.setColorFilter(colorFilter);
                }
                invalidateSelf();
            }

            @Override public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        }

        // Loads one avatar once and paints every view waiting for it; falls back to the next path when missing.
        private final class DialogueAvatar {
            final String path;
            final WeakHashMap<View, String[]> waiting = new WeakHashMap<>();
            Drawable.ConstantState picture;
            boolean ready;
            boolean requested;
            DialogueAvatar(String path) { this.path = path; }

            void bind(View view, String... fallbacks) {
                if (path.isEmpty()) return;
                if (ready) {
                    paint(view, fallbacks);
                    return;
                }
                // The map holds views weakly, so views discarded before the load finishes are not
                // kept alive.
                waiting.put(view, fallbacks);
                if (requested) return;
                requested = true;
                api.loadDrawable(path, drawable -> {
                    // ready is set even when the load fails. Later binds then go straight to
                    // paint(), and with no picture they move to the fallbacks.
                    ready = true;
                    // After the screen closes, nothing is painted, but the waiting views are still
                    // released.
                    if (!closed) {
                        // Only the constant state is kept, so each view gets its own drawable from
                        // newDrawable.
                        picture = drawable == null ? null : drawable.getConstantState();
                        waiting.forEach(this::paint);
                    }
                    waiting.clear();
                });
            }

            void paint(View view, String[] fallbacks) {
                if (view == null) return;
                if (picture != null) {
                    Drawable drawable = picture.newDrawable(a.getResources());
                    if (view instanceof ImageView) {
                        ImageView image = (ImageView) view;
                        image.setImageDrawable(drawable);
                        image.setVisibility(View.VISIBLE);
                        // The placeholder is hidden only when the image is untagged and its parent
                        // is a "story-avatar-" frame with exactly two children.
                        if (image.getParent() instanceof FrameLayout && image.getTag() == null) {
                            FrameLayout parent = (FrameLayout) image.getParent();
                            Object tag = parent.getTag();
                            if (tag instanceof String && ((String) tag).startsWith("story-avatar-")
                                && parent.getChildCount() == 2) {
                                // Hide the placeholder behind the loaded portrait.
                                parent.getChildAt(0).setVisibility(View.GONE);
                            }
                        }
                    } else if (view instanceof Button) {
                        Drawable[] marks = ((Button) view).getCompoundDrawables();
                        // Only the artwork inside the existing circle changes.
                        if (marks[1] instanceof CastThumbnail) {
                            ((CastThumbnail) marks[1]).assign(drawable);
                        }
                    }
                } else for (int i = 0; i < fallbacks.length; i++) {
                    String candidate = fallbacks[i];
                    if (!candidate.isEmpty() && !path.equals(candidate)) {
                        storyAvatars.computeIfAbsent(candidate, DialogueAvatar::new)
                            .bind(view, Arrays.copyOfRange(fallbacks, i + 1, fallbacks.length));
                        return;
                    }
                }
            }
        }

        // Follows one submitted story turn by polling until its reply is done, failed or unconfirmed.
        private final class TurnRecovery {
            final String session = api.worldbookSessionKey();
            final int id = stamp;
            final JSONObject state;
            final JSONObject run;
            final String persona, path, command;
            final Runnable ret;
            final ArrayList<TextView> partial = new ArrayList<>();
            final ArrayList<String> speakers = new ArrayList<>();
            String originalError = "";
            String lastVisibleSpeaker = "";
            TextView player;
            String line;
            boolean accepted;
            boolean scheduled;
            boolean querying;
            boolean submitting;
            boolean complete;
            long deadline;
            long missingUntil;

            TurnRecovery(String persona, Runnable ret, JSONObject state, JSONObject run,
                         String command, String line, boolean accepted) {
                this.persona = persona;
                this.ret = ret;
                this.state = state;
                this.run = run;
                this.line = line;
                this.accepted = accepted;
                this.command = command;
                path = chatPath(persona, "/turns/" + Uri.encode(run.optString("id"))
                    + "/" + Uri.encode(command)) + "&revision=" + run.optInt("revision");
            }

            /**
             * Every callback checks this first. Once the turn settles, is replaced as activeTurn,
             * or the screen stamp or session changes, late responses do nothing.
             */
            boolean live() {
                return !complete && activeTurn == this
                    && WorldbookWorkspaceUi.alive(Screen.this, id, session);
            }

            void begin() {
                if (!live()) return;
                receiptActions.removeAllViews();
                lockReply(true);
                error("");
                showPlayer(line);
                typing.setVisibility(View.VISIBLE);
                long started = SystemClock.elapsedRealtime();
                // Polling gives up as unconfirmed 150 s after begin(). Pressing the check button
                // calls begin() again, which restarts both windows.
                deadline = started + 150_000L;
                missingUntil = started + 6_500L;
                poll(275L);
            }

            void showPlayer(String text) {
                if (text.isEmpty()) return;
                line = text;
                if (player == null) player = appendPlayer(run, line);
            }

            void submitted(NativeApiClient.Response response) {
                if (!live()) return;
                submitting = false;
                if (response.isSuccessful()) {
                    if (updatePresence(response.data)) done(response.data);
                    return;
                }
                String code = response.data.optString("code");
                if ("story_presence_ended".equals(code)) {
                    close();
                } else if ("story_auto_progress".equals(code)) {
                    failed(response.message("请在故事里行动，满足条件后会自动推进。"), true);
                } else if (response.status == 0 || response.status == 408
                    || response.status == 409 || response.status >= 500) {
                    originalError = response.status == 0 ? "" : response.message("");
                    poll(300L);
                } else {
                    failed(response.message("消息未发送成功，可以重试。"), true);
                }
            }

            void poll(long delay) {
                // The scheduled and querying flags allow at most one pending timer or request per
                // turn. A poll asked for while one is outstanding is dropped, not queued.
                if (!live() || scheduled || querying) return;
                scheduled = true;
                UI.postDelayed(() -> {
                    scheduled = false;
                    if (!live()) return;
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        unconfirmed();
                        return;
                    }
                    querying = true;
                    NativeNetworkLanes.getReply(api, path, response -> {
                        querying = false;
                        if (!live()) return;
                        if (!response.isSuccessful()) {
                            if (response.status == 401 || response.status == 403) {
                                unconfirmed();
                            } else poll(submitting ? 850L : 1_800L);
                            return;
                        }
                        switch (response.data.optString("state")) {
                            case "done": done(response.data); break;
                            case "pending":
                                accepted = true;
                                showPlayer(response.data.optString("user_text", line));
                                JSONArray preview = response.data.optJSONArray("preview");
                                if (preview != null) paint(preview, false);
                                poll(preview != null && preview.length() > 0 ? 425L : 600L);
                                break;
                            case "failed":
                                // A "failed" receipt seen while the submit call is still in
                                // flight, inside the 6.5 s grace window, may predate the submit
                                // landing, so polling continues.
                                if (submitting && SystemClock.elapsedRealtime() < missingUntil) {
                                    poll(600L);
                                } else failed(originalError.isEmpty()
                                    ? "本次回复未保存，未扣平台星灵币。可以重新发送。"
                                    : originalError, true);
                                break;
                            case "missing":
                                // "missing" is expected until the submit lands. Once a "pending"
                                // receipt has been seen (accepted), a later "missing" reports
                                // unconfirmed rather than failed, so the line is not offered for
                                // resending.
                                if (submitting || SystemClock.elapsedRealtime() < missingUntil) {
                                    poll(700L);
                                } else if (accepted) {
                                    unconfirmed();
                                } else {
                                    // Passing false keeps talkKey and talkId, unlike the other
                                    // failure paths.
                                    failed(originalError.isEmpty() ? "未确认送达。可重新发送同一条消息。" : originalError, false);
                                }
                                break;
                            default: unconfirmed();
                        }
                    });
                }, delay);
            }

            void paint(JSONArray source, boolean settled) {
                // Read before any bubble changes, so the view scrolls only if the user was already
                // at the end.
                boolean follow = atStoryTail();
                String activeSpeaker = "";
                int visible = 0;
                for (int index = 0; index < source.length(); index++) {
                    JSONObject part = source.optJSONObject(index);
                    if (part == null) continue;
                    activeSpeaker = storySpeaker(run, part);
                    String partSpeaker = part.optString("speaker", "narrator");
                    // partial and speakers are parallel lists indexed by visible part. If the
                    // speaker at a position differs, that bubble and everything after it are
                    // rebuilt.
                    if (visible < partial.size() && !partSpeaker.equals(speakers.get(visible))) {
                        dropAfter(visible);
                    }
                    if (visible >= partial.size()) {
                        TextView bubble = displayPart(run, part, activeSpeaker, true);
                        partial.add(bubble);
                        speakers.add(partSpeaker);
                        View container = lane(bubble);
                        if (!settled && container != null && canAnimate()) {
                            container.setAlpha(0.65f);
                            container.animate().alpha(1f).setDuration(140L).start();
                        }
                    }
                    String part_text = part.optString("text");
                    String thought = NativeChatBubbleAppearance.storyThought(part, activeSpeaker);
                    TextView bubble = partial.get(visible++);
                    String expected = part_text
                        + (thought.isEmpty() ? "" : (part_text.isEmpty() ? "" : "\n") + "内心 · " + thought);
                    // Text is rewritten only when it differs, so repeated previews of the same
                    // part do not reset the bubble.
                    if (!TextUtils.equals(bubble.getText(), expected)) {
                        setStoryText(bubble, part_text, thought);
                    }
                }
                // Only the final reply may shrink the list. Previews can be shorter than what is
                // already shown and leave extra bubbles in place.
                if (settled) dropAfter(visible);
                if (!activeSpeaker.isEmpty() && !activeSpeaker.equals(lastVisibleSpeaker)) {
                    lastVisibleSpeaker = activeSpeaker;
                    showSpeaker(persona, run, activeSpeaker);
                }
                if (follow) scrollToStoryTail();
            }

            void dropAfter(int keep) {
                // Removes from both lists together so they stay the same length.
                while (partial.size() > keep) {
                    int last = partial.size() - 1;
                    removeMessage(partial.remove(last));
                    speakers.remove(last);
                }
            }

            void settled() {
                // Clearing activeTurn makes live() false, so any poll already queued ends there.
                complete = true;
                activeTurn = null;
                typing.setVisibility(View.GONE);
                receiptActions.removeAllViews();
                put(run, "pending", false);
                run.remove("pending_command_id");
            }

            void done(JSONObject result) {
                showPlayer(result.optString("user_text", line));
                JSONArray parts = spokenParts(result);
                // Painted before settled() so the final parts replace the preview bubbles in
                // place.
                paint(parts, true);
                settled();
                talkKey = "";
                talkId = "";
                JSONObject envelope = json("command_id", command, "revision", run.optInt("revision"));
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.optJSONObject(i);
                    if (part != null) enqueueVoice(persona, run, envelope, part);
                }
                applyReplyState(persona, ret, run, result, id);
            }

            void failed(String message, boolean returned) {
                if (returned) {
                    talkKey = "";
                    talkId = "";
                }
                dropAfter(0);
                removeMessage(player);
                settled();
                lockReply(false);
                error(message);
                EditText input = editor();
                if (input != null && !line.isEmpty()) {
                    // An empty editor gets the unsent line back. A non-empty one is left alone and
                    // the line is shown as selectable text instead.
                    if (input.length() == 0) {
                        input.setText(line);
                        input.setSelection(input.length());
                    } else {
                        TextView recovery = text(a, "未送达：" + line, 14,
                            readable(p.text, p.bg), false);
                        recovery.setTextIsSelectable(true);
                        recovery.setBackgroundColor(p.bg);
                        padding(recovery, a, 12, 6, 12, 6);
                        receiptActions.addView(recovery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }

            void unconfirmed() {
                // complete stays false here, so live() holds and the check button can restart
                // polling.
                typing.setVisibility(View.GONE);
                error("回复状态暂未确认。可查询回复，不会重新提交消息。");
                // The tag prevents a second check button when unconfirmed() runs again.
                if (receiptActions.findViewWithTag("story-check-turn") == null) {
                    Button check = button(a, p, "查询回复", false, this::begin);
                    check.setTag("story-check-turn");
                    receiptActions.addView(check);
                }
            }
        }

        // Requests a reply hint and polls its receipt until a draft arrives or the deadline passes.
        private final class HintRequest {
            /**
             * The screen stamp and draft version at creation decide later whether the result may
             * still replace the editor text.
             */
            final int screen = stamp;
            final int edit = draftVersion;
            final String session = api.worldbookSessionKey();
            final EditText input;
            final String command = UUID.randomUUID().toString();
            final String receipt;
            final long deadline = SystemClock.elapsedRealtime() + 150_000L;

            HintRequest(JSONObject state, EditText target) {
                input = target;
                receipt = chatPath(settingsPerson, "/hints/" + Uri.encode(state.optString("id"))
                    + "/" + command) + "&revision=" + state.optInt("revision");
            }

            boolean live() {
                return pendingHint == this
                    && WorldbookWorkspaceUi.alive(Screen.this, screen, session);
            }

            void start(JSONObject state) {
                JSONObject body = runPayload(state);
                put(body, "command_id", command);
                put(body, "story_session_id", storySession);
                api.post(chatPath(settingsPerson, "/hints"), body, response -> {
                    if (!live()) return;
                    if (response.isSuccessful()) received(response.data);
                    else if (response.status <= 0 || response.status == 408) poll();
                    else finish(response.message("未能生成提示，仍可手动输入。"));
                });
            }

            void received(JSONObject status) {
                String state = status.optString("state");
                String text = status.optString("draft").trim();
                if ("done".equals(state) && !text.isEmpty()) {
                    pendingHint = null;
                    // The draft is filled only if the user has not edited since the request, the
                    // field is empty, and input is allowed. Otherwise the hint is kept in
                    // offeredHint and the draft stays.
                    if (edit == draftVersion && input.length() == 0 && !busy && input.isEnabled()) {
                        fillHint(input, text);
                    } else {
                        offeredHint = text;
                        hintMessage("建议已生成，保留了你的草稿。");
                        updateHintButton();
                    }
                } else if ("pending".equals(state) || "missing".equals(state)) poll();
                else finish("未能生成提示，可以重试或手动输入。");
            }

            void poll() {
                // The 150 s deadline is fixed when the request is created. Polls retry every 1.2 s
                // on no status or 5xx.
                if (SystemClock.elapsedRealtime() >= deadline) {
                    finish("未能确认提示结果，仍可手动输入。");
                    return;
                }
                UI.postDelayed(() -> {
                    if (!live()) return;
                    api.get(receipt, response -> {
                        if (!live()) return;
                        if (response.isSuccessful()) received(response.data);
                        else if (response.status <= 0 || response.status >= 500) poll();
                        else finish(response.message("未能读取提示，请重试。"));
                    });
                }, 1_200L);
            }

            void finish(String message) {
                // A request that is no longer pendingHint must not clear a newer one.
                if (!live()) return;
                pendingHint = null;
                hintMessage(message);
                updateHintButton();
            }
        }
        final class CastAvatarEditor {
            final AlertDialog panel;
            final LinearLayout area;
            final JSONObject book;
            final JSONObject role;
            final JSONObject run;
            final String id;
            final String path;
            final String session = api.worldbookSessionKey();
            /**
             * Captured once at construction. live() checks these values through
             * WorldbookWorkspaceUi.alive and also requires this panel to be current and showing.
             * Every async callback returns early when live() fails.
             */
            final int screen = stamp;
            FrameLayout preview;
            Button pick;
            Button reset;
            TextView status;
            boolean working;

            CastAvatarEditor(AlertDialog panel, LinearLayout area, JSONObject edition, JSONObject book,
                             JSONObject role, JSONObject run) {
                this.panel = panel;
                this.area = area;
                this.book = book;
                this.role = role;
                this.run = run;
                id = role.optString("id");
                // Book id and role id are URI-encoded. The version is written as an integer, so a
                // missing version becomes 0.
                path = "/api/story-worlds/books/" +
                    Uri.encode(edition.optString("id")) + "/" + edition.optInt("version") +
                    "/avatars/" + Uri.encode(id);
            }

            boolean live() {
                return castDialog == panel && panel.isShowing() &&
                    WorldbookWorkspaceUi.alive(Screen.this, screen, session);
            }

            void mount() {
                heading(area, "角色头像", 15);
                preview = new FrameLayout(a);
                preview.setBackground(shape(
                    p.bg, p.edge, dp(a, 12)));
                // Clips the avatar to the rounded background's outline.
                preview.setClipToOutline(true);
                LinearLayout.LayoutParams frame = new LinearLayout.LayoutParams(
                    dp(a, 64), dp(a, 64));
                frame.topMargin = dp(a, 8);
                area.addView(preview, frame);
                pick = button(a, p, "设置角色头像", false, () -> {
                    if (!working && live())
                        pickWorkspaceImage(CastAvatarEditor.this::change);
                });
                reset = button(a, p, "恢复默认头像", false,
                    () -> change(null));
                gap(area, pick, 8);
                gap(area, reset, 4);
                status = text(a, "", 13,
                    readable(p.text, p.panel), false);
                // A polite live region lets accessibility services announce status changes without
                // interrupting.
                status.setAccessibilityLiveRegion(
                    View.ACCESSIBILITY_LIVE_REGION_POLITE);
                status.setVisibility(View.GONE);
                gap(area, status, 6);
                paint();
            }

            void paint() {
                boolean custom = role.optBoolean("personal_avatar");
                String inherited = safeCastArt(role.optString("avatar_url"));
                String own = rosterArtwork(role, run);
                String base = bookCover(book);
                preview.removeAllViews();
                // The run-specific avatar shows only when the role has no personal avatar and that
                // URL is non-empty. Otherwise the inherited URL is shown.
                preview.addView(roleImage(!custom && !own.isEmpty() ? own : inherited, base),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                reset.setVisibility(custom ? View.VISIBLE : View.GONE);
                pick.setText(custom ? "更换角色头像" : "设置角色头像");
            }

            void state(boolean busy, String message) {
                working = busy;
                pick.setEnabled(!busy);
                reset.setEnabled(!busy);
                status.setText(message);
                // An empty message hides the status line.
                status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
            }

            void change(Uri picked) {
                if (!live() || working) return;
                state(true, picked == null ? "正在恢复头像…" : "正在读取图片…");
                // Every change first confirms the session. A non-positive account id or an empty
                // CSRF token ends the attempt before anything is uploaded or saved.
                api.get("/api/story-worlds/drafts/template", response -> {
                    if (!live()) return;
                    long account = response.data.optLong("account_id");
                    String csrf = response.data.optString("csrf_token");
                    if (!response.isSuccessful() || account <= 0 || csrf.isEmpty()) {
                        state(false, response.message("无法确认登录会话，请重试。"));
                        return;
                    }
                    // A null Uri means reset: save an empty asset id instead of uploading.
                    if (picked == null) {
                        save(account, "");
                        return;
                    }
                    WorldbookWorkspaceUi.uploadOwnedImage(Screen.this, picked, account, csrf,
                        new NativeStoryWorld$Screen$CastAvatarEditor$UploadProgress(CastAvatarEditor.this),
                        response2 -> {
                            if (!live()) return;
                            JSONObject image2 = response2.data.optJSONObject("image");
                            String image = image2 == null ? "" : image2.optString("id");
                            // The upload is accepted only for the account the session check
                            // returned and an image id of exactly 32 lowercase hex characters.
                            // Otherwise the old avatar stays.
                            if (!response2.isSuccessful() || account != response2.data.optLong("account_id") ||
                                !image.matches("[a-f0-9]{32}")) {
                                state(false, response2.message("上传失败，原头像已保留。"));
                                return;
                            }
                            save(account, image);
                        });
                });
            }

            void save(long account, String image) {
                state(true, "正在保存头像…");
                api.put(path, json(
                    "account_id", account,
                    "asset_id", image
                ), response -> {
                    if (!live()) return;
                    String url = safeCastArt(response.data.optString("avatar_url"));
                    // The save counts only if the reply echoes this account and this role id as
                    // speaker. For an upload, the stored URL must also point at the uploaded image
                    // id. A reset (empty image) skips that URL check.
                    if (!response.isSuccessful() || account != response.data.optLong("account_id") ||
                        !id.equals(response.data.optString("speaker")) ||
                        (!image.isEmpty() && !url.equals("/api/story-worlds/images/" + image))) {
                        state(false, response.message("未能确认头像保存结果，请重试。"));
                        return;
                    }
                    // Spread the new URL to every copy of this role: the role itself, its entries
                    // in the run's cast and chapter cast, attached chat bubbles and the cast
                    // chips. The preview is redrawn after that.
                    updateAvatar(role, url);
                    if (run != null) {
                        for (String key : new String[]{"cast", "chapter_cast"}) {
                            JSONArray roles = array(run, key);
                            for (int i = 0; i < roles.length(); i += 1) {
                                JSONObject item = roles.optJSONObject(i);
                                if (item != null && id.equals(item.optString("id")))
                                    updateAvatar(item, url);
                            }
                        }
                        // Bubble rows are refreshed only while attached. Detached rows in the weak
                        // map are left as they are.
                        bubbleSpeakers.forEach((row, speaker) -> {
                            if (speaker.equals(id)) {
                                if (row.isAttachedToWindow())
                                    replaceStoryAvatar(row, role.optString("name"),
                                        safeCastArt(role.optString("avatar_url")), bookCover(book));
                            }
                        });
                    }
                    castChips.forEach((button, role) -> {
                        if (id.equals(role.optString("id"))) {
                            updateAvatar(role, url);
                            bindCastThumbnail(button, book, role, run);
                        }
                    });
                    paint();
                    state(false, url.isEmpty() ? "已恢复默认头像。" : "角色头像已保存。");
                });
            }
        }
    }

    /**
     * Used only to leave the read loop and select the size message.
     */
    private static final class FileSize extends Exception {}

    static final class Palette {
        final boolean light = NativeUi.LIGHT;
        /**
         * Fields initialize in declaration order, and each derived tone reads only fields above
         * it. Moving one above a field it reads is an illegal forward reference. For example,
         * panel needs bg and raw, text needs panel, and edge needs panel and text.
         */
        final int bg = solid(NativeUi.BACKGROUND, light ? 0xfff3f1fa : 0xff12101a);
        final int raw = solid(NativeUi.ACCENT, light ? 0xff6241b8 : 0xffc5acff);
        final int panel = mix(solid(NativeUi.PANEL, bg), raw, light ? 0.045f : 0.08f);
        final int text = readable(solid(NativeUi.TEXT, light ? 0xff21172c : 0xfff7f1ff), panel);
        final int muted = readable(solid(NativeUi.MUTED, light ? 0xff5f5570 : 0xffc5bad2), panel);
        final int primary = readable(raw, panel);
        final int edge = mix(panel, text, 0.13f);
        final int glass = mix(panel, raw, light ? 0.16f : 0.25f);
        final int onGlass = readable(text, glass);

        // Fixed authoring tones, not taken from the active theme.
        private final int authorTitleTone = light ? 0xff141922 : 0xfff3f5fa;
        private final int authorHelpTone = light ? 0xff505a69 : 0xffbabecb;
        final int authorTitle = readable(authorTitleTone, panel);
        final int authorTitleOnPage = readable(authorTitleTone, bg);
        final int authorHelp = readable(authorHelpTone, panel);
        final int authorHelpOnPage = readable(authorHelpTone, bg);
        final int authorButton = mix(raw, light ? 0xff161923 : 0xffe8e6f0,
            light ? 0.32f : 0.2f);
        final int authorOnButton = readable(light ? 0xffffffff : 0xff161923, authorButton);
    }

    static final class ChatHost implements View.OnAttachStateChangeListener {
        private static final class ViewState {
            final View view;
            final int visibility;
            final int important;
            final boolean enabled;
            final boolean focusable;
            final boolean touch;
            final float alpha;

            ViewState(View view) {
                this.view = view;
                visibility = view.getVisibility();
                important = view.getImportantForAccessibility();
                enabled = view.isEnabled();
                focusable = view.isFocusable();
                touch = view.isFocusableInTouchMode();
                alpha = view.getAlpha();
            }

            void restore() {
                view.setVisibility(visibility);
                view.setEnabled(enabled);
                view.setAlpha(alpha);
                view.setFocusableInTouchMode(touch);
                view.setFocusable(focusable);
                view.setImportantForAccessibility(important);
            }
        }
        final Palette p = new Palette();
        final Activity a;
        final NativeApiClient api;
        final String persona;
        final LinearLayout stack;
        final View original;
        final View timeline;
        final View composer;
        final NativeChatView.Screen chat;
        final EditText input;
        final TextView send;
        final TextView mode;
        final View personaDetails;
        final View storyMore;
        final ArrayList<ViewState> inactive = new ArrayList<>();
        int oldTimeline;
        ViewState savedInput;
        ViewState savedSend;
        int minInput;
        int minSend;
        int sendWidth;
        int sendHeight;
        Button storySend;
        Screen story;
        Screen manager;
        String storyDraft = "";
        String draftRun = "";
        CharSequence normalDraft;
        CharSequence normalHint;
        int modeEpoch;
        int savedStart;
        int savedEnd;
        int oldSend;

        ChatHost(Activity activity, NativeApiClient api, String persona, LinearLayout stack,
                 LinearLayout bar, View original, View timeline, View composer,
                 NativeChatView.Screen chat, EditText input, TextView send) {
            this.a = activity;
            this.api = api;
            this.persona = persona;
            this.stack = stack;
            this.original = original;
            this.timeline = timeline;
            this.composer = composer;
            this.chat = chat;
            this.input = input;
            this.send = send;
            // The bar's second child is taken as the title; it is limited to one ellipsized line.
            TextView title = (TextView) bar.getChildAt(1);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            mode = button(activity, p, "", false, null);
            mode.setTextSize(12);
            mode.setSingleLine(true);
            mode.setMinWidth(dp(activity, 48));
            mode.setMinimumWidth(dp(activity, 48));
            padding(mode, activity, 8, 0, 8, 0);
            mode.setOnClickListener(v -> {
                if (story != null) story.close();
                else enter();
            });
            // Read before mode is inserted at index 2, which shifts persona details to index 3.
            // Swapping these steps would pick the wrong child.
            personaDetails = bar.getChildAt(2);
            Button more = button(activity, p, "⋯", false, this::showStoryMenu);
            more.setTextSize(21);
            padding(more, activity, 0, 0, 0, 0);
            more.setContentDescription("世界书更多操作");
            storyMore = more;
            bar.addView(mode, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Placed right after persona details; paint() shows one of the two and hides the
            // other, depending on the mode.
            bar.addView(storyMore, bar.indexOfChild(personaDetails) + 1, new LinearLayout.LayoutParams(
                dp(activity, 52), dp(activity, 48)));
            paint(false);
            // While story mode is active, every edit refreshes the story input state.
            input.addTextChangedListener(new NativeStoryWorld$ChatHost$InputWatcher(this, input));
            input.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int from, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int from, int before, int count) {
                    if (story != null) story.draftChanged();
                }
                @Override public void afterTextChanged(android.text.Editable value) {}
            });
            original.addOnAttachStateChangeListener(this);
        }

        PopupMenu storyMenu;

        void showStoryMenu() {
            // At most one menu at a time, and only while story mode is active and the host is
            // attached with its activity alive.
            if (story == null || storyMenu != null || !available()) return;
            // Themed wrapper so the popup follows the palette's light or dark choice.
            Context menuContext = new ContextThemeWrapper(a, p.light
                ? android.R.style.Theme_Material_Light
                : android.R.style.Theme_Material);
            PopupMenu menu = new PopupMenu(menuContext, storyMore, Gravity.END);
            menu.getMenu().add("世界书设置").setOnMenuItemClickListener(item -> {
                if (story != null) story.settings();
                return true;
            });
            menu.getMenu().add("人物与目标").setOnMenuItemClickListener(item -> {
                if (story != null) story.playInfo(storyMore);
                return true;
            });
            menu.getMenu().add("管理世界书").setOnMenuItemClickListener(item -> {
                manage();
                return true;
            });
            menu.getMenu().add("角色详情").setOnMenuItemClickListener(item -> {
                personaDetails.performClick();
                return true;
            });
            // The field is cleared only when this menu is still the tracked one. restore() drops
            // the field before dismissing, so the listener then does nothing.
            menu.setOnDismissListener(item -> { if (storyMenu == item) storyMenu = null; });
            storyMenu = menu;
            menu.show();
        }

        boolean available() {
            return original.isAttachedToWindow() && !a.isFinishing() &&
                !a.isDestroyed();
        }

        void paint(boolean active) {
            buttonSkin((Button) mode, p, active);
            mode.setSelected(active);
            mode.setText(active ? "世界书模式" : "对话模式");
            mode.setStateDescription(active ? "已开启世界书" : "普通对话");
            mode.setContentDescription(active
                ? "世界书模式，点击切换到对话模式"
                : "对话模式，点击打开世界书");
            personaDetails.setVisibility(active ? View.GONE : View.VISIBLE);
            storyMore.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        /**
         * Walks the composer's leaves but skips the input and send control, including their
         * subtrees. Each leaf's state is saved in inactive before it is disabled and hidden from
         * accessibility; restore() replays them.
         */
        private void detachAccessories(View node) {
            if (node == input || node == send) return;
            if (node instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) node;
                for (int i = 0; i < group.getChildCount(); i += 1) detachAccessories(group.getChildAt(i));
                return;
            }
            inactive.add(new ViewState(node));
            node.setEnabled(false);
            node.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Clickable accessories sitting beside the input are hidden as well.
            if (node.getParent() == input.getParent() && node.isClickable())
                node.setVisibility(View.GONE);
        }

        void enter() { enter(true); }

        /**
         * Everything changed below is snapshotted first so restore() can put the ordinary composer
         * back.
         */
        void enter(boolean promptForWorld) {
            if (story != null || !available()) return;
            oldTimeline = timeline.getVisibility();
            savedInput = new ViewState(input);
            savedSend = new ViewState(send);
            minInput = input.getMinHeight();
            // Copied into a SpannedString so later edits to the live Editable do not change the
            // saved ordinary draft.
            normalDraft = new android.text.SpannedString(input.getText());
            normalHint = input.getHint();
            // Bumped both on entering and on leaving story mode.
            modeEpoch += 1;
            // getSelectionStart returns -1 when there is no selection; restore() checks for that.
            savedStart = input.getSelectionStart();
            savedEnd = input.getSelectionEnd();
            story = new Screen(a, api, this);
            story.offerEntryPrompt = promptForWorld;
            chat.stopOrdinaryAudioForStory();
            story.hideKeys(input);
            detachAccessories(composer);
            // If present, this tagged view is hidden and recorded so restore() shows it again.
            View smartActions = stack.findViewWithTag(2131720773);
            if (smartActions != null) {
                inactive.add(new ViewState(smartActions));
                smartActions.setVisibility(View.GONE);
            }
            timeline.setVisibility(View.GONE);
            input.setText(storyDraft);
            input.setVisibility(View.VISIBLE);
            input.setMinHeight(Math.max(minInput, dp(a, 48)));
            send.setVisibility(View.GONE);
            input.setError(null);
            storySend = button(a, p, "发送", true,
                () -> { if (story != null) story.sendChatText(input); });
            storySend.setTextSize(15);
            storySend.setTag("story-send");
            // The story send button joins the layout only when the ordinary send control sits in a
            // LinearLayout. It copies that control's params with both sizes set to wrap content
            // and goes right after it.
            if (send.getParent() instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) send.getParent();
                // Start from the ordinary send control's layout params, wrapping content.
                LinearLayout.LayoutParams old =
                    new LinearLayout.LayoutParams((LinearLayout.LayoutParams) send.getLayoutParams());
                old.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                old.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.addView(storySend, row.indexOfChild(send) + 1, old);
            }
            // Height 0 with weight 1 lets the story window take the space the hidden timeline
            // left.
            stack.addView(story.window, stack.indexOfChild(timeline) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // The composer starts locked. In restore(), savedInput.restore() brings back the
            // input's enabled and focus state.
            lock(true);
            paint(true);
            story.play(persona, story::close);
        }

        void lock(boolean active) {
            composerState(!active, !active);
        }

        void composerState(boolean draft, boolean sending) {
            // Focus clearing, keyboard hiding and restartInput run only when the input goes from
            // enabled to disabled. They must come before setEnabled(false), because the check
            // reads isEnabled().
            if (!draft && input.isEnabled()) {
                input.clearFocus();
                if (story != null) story.hideKeys(input);
                InputMethodManager input2 =
                    (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (input2 != null) input2.restartInput(input);
            }
            input.setFocusableInTouchMode(draft);
            input.setFocusable(draft);
            input.setEnabled(draft);
            if (storySend != null) storySend.setEnabled(sending);
        }

        void manage() {
            // While the story screen is busy, management is refused with a toast.
            if (story != null && story.busy) {
                story.toast("等本轮文字显示完成后再管理存档");
                return;
            }
            // && binds tighter than ||, so a new manager opens only if none exists or the previous
            // one has closed.
            if (!available() || manager != null && !manager.closed) return;
            manager = new Screen(a, api);
            manager.managementHost = this;
            manager.play(persona, manager::close);
        }

        void leaveChat() {
            if (manager != null) {
                manager.close();
                manager = null;
            }
            if (story != null) story.close();
        }

        // Only a detach of the original root that persists leaves chat.
        @Override public void onViewAttachedToWindow(View view) {}

        @Override public void onViewDetachedFromWindow(View view) {
            // Posted to the main looper so a detach followed by a re-attach in the same pass does
            // not leave chat.
            UI.post(() -> {
                if (!original.isAttachedToWindow()) leaveChat();
            });
        }

        void restore(Screen closing) {
            // A closing screen that is no longer the active story is ignored.
            if (story != closing) return;
            if (storyMenu != null) {
                PopupMenu menu = storyMenu;
                storyMenu = null;
                menu.dismiss();
            }
            // A busy screen leaves the previously saved story draft untouched.
            if (!closing.busy) storyDraft = input.getText().toString();
            story = null;
            modeEpoch += 1;
            stack.removeView(closing.window);
            timeline.setVisibility(oldTimeline);
            input.setText(normalDraft);
            input.setHint(normalHint);
            input.setError(null);
            // Selection is restored only when both ends are non-negative and within the restored
            // text.
            if (savedStart >= 0 && savedEnd >= 0 && savedStart <= input.length() &&
                savedEnd <= input.length()) input.setSelection(savedStart, savedEnd);
            input.setMinHeight(minInput);
            if (storySend != null && storySend.getParent() instanceof ViewGroup)
                ((ViewGroup) storySend.getParent()).removeView(storySend);
            storySend = null;
            // Accessory views come back before input and send. The input's own saved state then
            // undoes the lock.
            for (ViewState state : inactive) state.restore();
            inactive.clear();
            savedInput.restore();
            savedSend.restore();
            paint(false);
            // Ordinary audio was stopped on entering story mode; let the chat refresh its attachments.
            chat.refreshOrdinaryAttachmentsAfterStory();
        }
    }

    private static final class Placeholder extends Drawable {
        final Palette p;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Placeholder(Palette palette) { p = palette; }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // For a 100x100 box u is 23, so the backing circle has a radius of about 37.
            float u = Math.min(b.width(), b.height()) * 0.23f;
            ink.setColor(mix(p.glass, p.primary, 0.16f)); ink.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, 1.62f * u, ink);
            ink.setColor(p.primary); ink.setStrokeWidth(Math.max(1f, 0.09f * u)); ink.setStyle(Paint.Style.STROKE);
            float r = u * 0.12f;
            canvas.drawRoundRect(cx - 0.55f * u, cy - 0.72f * u, cx + 0.59f * u, cy + 0.71f * u, r, r, ink);
            canvas.drawLine(cx - 0.55f * u, cy + 0.36f * u, cx + 0.59f * u, cy + 0.36f * u, ink);
            canvas.drawLine(cx - 0.11f * u, cy - 0.31f * u, cx + 0.26f * u, cy - 0.31f * u, ink);
        }
        /**
         * Alpha and color filters are ignored; the drawing always uses the palette colors.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private static final class GlowCard extends LinearLayout {
        final Palette p;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF edge = new RectF();
        final Rect visible = new Rect();
        final Matrix translate = new Matrix();
        final Path ring = new Path(), glint = new Path();
        final PathMeasure rim = new PathMeasure();
        final float radius;
        RadialGradient spot;
        float x, y;
        boolean lit, featured, beamVisible;

        GlowCard(Context c, Palette palette) {
            super(c);
            p = palette;
            radius = dp(c, 18);
            setBackground(new RippleDrawable(ColorStateList.valueOf(withAlpha(p.primary, 34)),
                    glassSurface(p, c, false, 18), shape(Color.WHITE, 0, (int) radius)));
            // A large camera distance keeps the small tilt from showing strong perspective
            // distortion.
            setCameraDistance(dp(c, 1600));
            setClipToOutline(true);
        }
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The inset keeps the rim stroke inside the outline clip, and the ring radius shrinks
            // by the same amount to stay concentric.
            float inset = Math.max(1f, dp(getContext(), 2) * 0.65f);
            edge.set(inset, inset, w - inset, h - inset);
            ring.rewind();
            ring.addRoundRect(edge, radius - inset, radius - inset, Path.Direction.CW);
            rim.setPath(ring, true);
            // A 300x100 card gives min(195, 115) = 115.
            float reach = Math.min(w * 0.65f, h * 1.15f);
            // RadialGradient rejects a radius of zero or less, which a zero-sized view would
            // otherwise produce.
            spot = new RadialGradient(0, 0, Math.max(1f, reach),
                    new int[] { withAlpha(p.primary, 180), withAlpha(p.primary, 56), Color.TRANSPARENT },
                    new float[] { 0f, 0.44f, 1f }, Shader.TileMode.CLAMP);
            refreshBeam();
        }
        void refreshBeam() {
            // Cards that are not featured never run the beam, so beamVisible stays false for them.
            if (!featured) return;
            boolean next = isShown() && hasWindowFocus() && canAnimate() && getGlobalVisibleRect(visible) && !visible.isEmpty();
            // Only an off-to-on change needs a redraw, because an active beam keeps scheduling its
            // own frames.
            if (next && !beamVisible) invalidate();
            beamVisible = next;
        }
        @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); refreshBeam(); }
        @Override public void onVisibilityAggregated(boolean visible) { super.onVisibilityAggregated(visible); refreshBeam(); }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            // Only clickable cards tilt, but up and cancel always release, so a card left lit is
            // still reset.
            if (isClickable() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) spotlight(event);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) release();
            return super.dispatchTouchEvent(event);
        }
        /** Mouse movement arrives as hover events, not touches. */
        @Override public boolean onHoverEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (isClickable() && (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE)) spotlight(event);
            else if (action == MotionEvent.ACTION_HOVER_EXIT) release();
            return super.onHoverEvent(event);
        }
        private void spotlight(MotionEvent event) {
            if (!canAnimate()) return;
            // Stops a running release animation so it does not pull the card back while it is
            // tracked.
            if (!lit) animate().cancel();
            x = event.getX(); y = event.getY(); lit = true;
            // Maps the pointer to -1..1 on each axis with y pointing up; the center gives 0,0.
            float nx = 2f * (x / Math.max(1, getWidth()) - 0.5f), ny = 2f * (0.5f - y / Math.max(1, getHeight()));
            // Tilt strength is clamped so the edges cannot flip the card over.
            float degrees = 3.96f / (float) Math.max(1, Math.hypot(nx, ny));
            // At a corner the distance is about 1.41, so each axis turns about 2.8 degrees; at an
            // edge midpoint one axis turns 3.96.
            setRotationX(ny * degrees);
            setRotationY(nx * degrees);
            invalidate();
        }
        private void release() {
            if (!lit) return;
            lit = false;
            if (canAnimate()) animate().rotationX(0f).rotationY(0f).setInterpolator(EASE).setDuration(170).start();
            else { setRotationX(0f); setRotationY(0f); }
            invalidate();
        }
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (lit && spot != null && canAnimate()) {
                // The gradient is built around the origin and moved to the pointer on each frame.
                translate.setTranslate(x, y); spot.setLocalMatrix(translate);
                ink.setShader(spot); ink.setStyle(Paint.Style.FILL); ink.setAlpha(57);
                canvas.drawRect(0, 0, getWidth(), getHeight(), ink);
                ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(dp(getContext(), 2));
                // The shader is cleared so the beam below is drawn with its plain colors.
                ink.setAlpha(207); canvas.drawRoundRect(edge, radius, radius, ink); ink.setShader(null);
            }
            if (beamVisible && canAnimate()) {
                float length = rim.getLength();
                if (length < 1f) return;
                // A beam of several short, fading segments running around the rim.
                float head = (SystemClock.uptimeMillis() % 3600L) * length / 3600f;
                ink.setStyle(Paint.Style.STROKE); ink.setStrokeCap(Paint.Cap.ROUND);
                for (int i = 0; i < 5; i++) {
                    // Each of the five segments spans 2.9% of the rim, and consecutive ones start
                    // 2.6% apart, so they overlap slightly into one tapering beam behind the head.
                    float stop = head - i * length * 0.026f, start = stop - length * 0.029f;
                    // A segment lying wholly before the rim's start point is shifted forward by
                    // one full length.
                    if (stop < 0f) { stop += length; start += length; }
                    glint.rewind();
                    // A segment straddling the start point is drawn in two pieces: its tail end up
                    // to the full length, then from zero to stop.
                    if (start < 0f) rim.getSegment(start + length, length, glint, true);
                    rim.getSegment(Math.max(0f, start), stop, glint, true);
                    // Alpha falls from 150 at the head to 50 for the last segment.
                    ink.setColor(withAlpha(p.primary, 150 - i * 25));
                    ink.setStrokeWidth(dp(getContext(), 2));
                    canvas.drawPath(glint, ink);
                }
                // Roughly 29 frames a second; the loop stops on its own once refreshBeam clears
                // beamVisible.
                postInvalidateDelayed(34);
            }
        }
    }

    /** A small vector navigation/action glyph drawn on a 24x24 grid. */
    private static final class Symbol extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        Symbol(Context c, String kind, int color) { super(c); this.kind = kind; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.65f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        void setInk(int color) { paint.setColor(color); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // Scales the canvas so that 24 units span the view in each direction.
            canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f);
            switch (kind) {
                case "shelf":
                    canvas.drawRoundRect(4, 5, 20, 19, 2, 2, paint);
                    canvas.drawLine(9, 7, 9, 17, paint); canvas.drawLine(13, 7, 16, 17, paint); break;
                case "grid":
                    for (int x = 4; x <= 14; x += 10) for (int y = 4; y <= 14; y += 10) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
                    break;
                case "list":
                    for (int y = 6; y <= 18; y += 6) { canvas.drawPoint(5, y, paint); canvas.drawLine(9, y, 20, y, paint); }
                    break;
                case "upload":
                    canvas.drawLine(12, 16, 12, 4, paint); canvas.drawLine(8, 8, 12, 4, paint); canvas.drawLine(16, 8, 12, 4, paint); canvas.drawLine(5, 20, 19, 20, paint); break;
                case "plus": canvas.drawCircle(12, 12, 8, paint); canvas.drawLine(8, 12, 16, 12, paint); canvas.drawLine(12, 8, 12, 16, paint); break;
                case "more":
                    // Draws three dots at x 4, 12 and 20; the round cap turns each point into a
                    // dot.
                    for (int x = 4; x <= 20; x += 8) canvas.drawPoint(x, 12, paint);
                    break;
                // Any other kind, including an unknown name, draws the book glyph. A null kind
                // throws on the switch.
                default:
                    canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
                    canvas.drawLine(5, 17, 19, 17, paint); canvas.drawLine(9, 8, 15, 8, paint); break;
            }
            canvas.restore();
        }
    }
}
