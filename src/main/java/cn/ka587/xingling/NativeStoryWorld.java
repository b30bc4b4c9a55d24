package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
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
    private static final PathInterpolator EASE = new PathInterpolator(0.2f, 0.76f, 0.28f, 1f);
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

        @Override public void run() {
            if (tools != null) tools.dismiss();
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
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
        /**
         * The stamp is captured now so onDocumentResult can tell whether the screen changed while
         * the picker was open.
         */
        Result(Screen s, BiConsumer<Screen, Uri> a) { screen = new WeakReference<>(s); stamp = s.stamp; receiver = a; }
        void accept(Screen s, Uri uri) { receiver.accept(s, uri); }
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
}
