/*
 * Keeps one pending photo attached to the home input: the constructor restacks the input shell so
 * a hidden preview tray sits above the original row, and the other methods move a picked image
 * from decoding to staged to posted as an image message with the typed caption. Call order is
 * beginSelection, then startDecoding, then stage or invalidImage, then sendIfAttached. The
 * selection counter only grows. Together with the recorded card id and session stamp, it gates
 * every asynchronous callback, so results for an older pick, card or account are dropped. Sent
 * images are kept as small bitmaps keyed by request id so decorate can show them in later message
 * rows.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeHomeImageDraft {
    private static final String ENDPOINT = "/api/mobile/marketplace/preview/";
    private static final String READY = "照片待发送";
    private final NativeHomeInput owner;
    private final NativeMarketplaceView.Screen screen;
    private final LinearLayout tray;
    private final ImageView thumbnail;
    private final TextView state;
    private final ImageButton remove;
    /**
     * LruCache with the default entry size counts each bitmap as 1, so at most 12 sent thumbnails
     * are kept, keyed by request id.
     */
    private final LruCache<String, Bitmap> sentImages = new LruCache<>(12);
    /**
     * account and role record the session stamp and card id the current draft belongs to;
     * syncScope compares them against live values.
     */
    private long account;
    private int role;
    private long selection;
    private Photo photo;
    /**
     * Reused for every retry while the caption stays the same; it is passed to post as its third
     * argument and becomes the sentImages key.
     */
    private String requestId;
    private String requestCaption;
    private boolean sending;
    private boolean loading;

    NativeHomeImageDraft(NativeHomeInput owner) {
        this.owner = owner;
        screen = owner.screen;
        Context context = owner.context;
        LinearLayout shell = owner.shell;
        FrameLayout.LayoutParams shellParams =
                (FrameLayout.LayoutParams) shell.getLayoutParams();
        // Captured before the shell height is switched to WRAP_CONTENT, because both the content
        // row's minimum height and the backdrop inset are measured against it.
        int reservedHeight = shellParams.height;
        LinearLayout content = new LinearLayout(context);
        content.setClipChildren(false);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setMinimumHeight(reservedHeight - shell.getPaddingTop() -
                shell.getPaddingBottom());
        // Each child is removed before being re-added because an Android view may have only one
        // parent; its original layout params are carried over.
        while (shell.getChildCount() > 0) {
            View child = shell.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            shell.removeViewAt(0);
            content.addView(child, params);
        }
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setGravity(Gravity.START);
        shellParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        shell.setLayoutParams(shellParams);
        NativeFeaturePalette p = owner.palette;
        int surface = NativeFeaturePalette.opaque(p.surface, p.page);
        int text = NativeFeaturePalette.visible(p.text, surface, 5.0D);
        int hint = NativeFeaturePalette.visible(p.muted, surface, 4.5D);
        tray = new LinearLayout(context);
        tray.setGravity(Gravity.CENTER_VERTICAL);
        tray.setPaddingRelative(NativeHomeControls.dp(context, 6), NativeHomeControls.dp(context, 4),
                NativeHomeControls.dp(context, 5), NativeHomeControls.dp(context, 4));
        tray.setBackground(NativeFeaturePalette.shape(context, surface, 15, p.line));
        tray.setVisibility(View.GONE);
        LinearLayout.LayoutParams trayParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        trayParams.setMargins(NativeHomeControls.dp(context, 4), NativeHomeControls.dp(context, 3),
                NativeHomeControls.dp(context, 4), NativeHomeControls.dp(context, 4));
        // Added before the content row so the tray appears above the original input controls.
        shell.addView(tray, trayParams);
        shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        thumbnail = new ImageView(context);
        thumbnail.setContentDescription("待发送照片预览");
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackground(NativeFeaturePalette.shape(context, surface, 10, p.line));
        thumbnail.setClipToOutline(true);
        tray.addView(thumbnail, new LinearLayout.LayoutParams(
                NativeHomeControls.dp(context, 54), NativeHomeControls.dp(context, 54)));
        state = new TextView(context);
        state.setTextSize(13);
        state.setTextColor(text);
        state.setMaxLines(2);
        state.setEllipsize(TextUtils.TruncateAt.END);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(NativeHomeControls.dp(context, 10));
        textParams.setMarginEnd(NativeHomeControls.dp(context, 6));
        tray.addView(state, textParams);
        remove = NativeHomeControls.tool(context, "移除待发送照片",
                4, text, Color.TRANSPARENT, p.line);
        remove.setTooltipText("移除照片");
        tray.addView(remove, new LinearLayout.LayoutParams(
                NativeHomeControls.dp(context, 48), NativeHomeControls.dp(context, 48)));
        remove.setOnClickListener(view -> {
            if (sending) return;
            clear();
            owner.update();
        });
        // A negative attribute matches the not-enabled state. StateListDrawable uses the first
        // matching entry, so the disabled state must precede the empty set, which matches any
        // state.
        int[] disabled = new int[]{-android.R.attr.state_enabled};
        StateListDrawable background = new StateListDrawable();
        background.addState(disabled,
                NativeFeaturePalette.shape(context, surface, 14, p.line));
        background.addState(new int[0], screen.send.getBackground());
        screen.send.setBackground(background);
        screen.send.setTextColor(new ColorStateList(new int[][]{disabled, new int[0]},
                new int[]{hint, screen.send.getCurrentTextColor()}));
        // The inset is only the height added beyond the reserved height. For example, a reserved
        // 160 px and a shell now 260 px tall give 100; with the tray gone the value clamps to 0.
        shell.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (screen.root instanceof NativeHomeBackdrop) {
                ((NativeHomeBackdrop) screen.root).setHomePhotoInset(
                        Math.max(0, bottom - top - reservedHeight));
            }
        });
    }

    /**
     * Any change of card or session drops the draft through clear. Only an account change also
     * empties the sent-image cache; switching cards keeps it.
     */
    void syncScope() {
        int currentRole = owner.cardId();
        long currentAccount = NativeVisibleReads.sessionStamp(screen.api);
        if (currentAccount == account && currentRole == role) return;
        if (currentAccount != account) sentImages.evictAll();
        account = currentAccount;
        role = currentRole;
        clear();
    }

    /**
     * syncScope runs first so a pick made after switching card or account starts from a cleared
     * draft.
     */
    long beginSelection() {
        syncScope();
        // While a photo is being sent, the new pick gets an already stale token so the send keeps
        // its own token.
        if (sending) return selection - 1;
        return ++selection;
    }

    /**
     * The token must equal the latest selection, a positive card id must be recorded, and both the
     * card and the session stamp must still match.
     */
    boolean accepts(long token) {
        return token == selection && role > 0 && owner.cardId() == role &&
                account == NativeVisibleReads.sessionStamp(screen.api);
    }

    boolean hasImage() {
        return photo != null;
    }

    boolean isSending() {
        return sending;
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * Setting loading makes sendIfAttached swallow the send action until stage or invalidImage
     * resolves the pick.
     */
    void startDecoding(long token) {
        if (!accepts(token)) return;
        loading = true;
        state.setText("正在读取照片…");
        thumbnail.setImageDrawable(NativeHomeControls.icon(owner.context,
                8, owner.palette.text, false));
        tray.setVisibility(View.VISIBLE);
        owner.update();
    }

    void invalidImage(long token) {
        if (!accepts(token)) return;
        clear();
        owner.update();
        owner.notice("无法读取这张照片，请重新选择");
    }

    /**
     * Ignored while sending so the photo in flight is not replaced. Resetting requestId gives the
     * new photo a fresh id on its first send.
     */
    void stage(long token, Photo staged) {
        if (!accepts(token) || sending) return;
        loading = false;
        photo = staged;
        requestId = null;
        requestCaption = null;
        thumbnail.setImageBitmap(staged.bitmap);
        state.setText(READY);
        tray.setVisibility(View.VISIBLE);
        owner.update();
    }

    /**
     * Incrementing selection invalidates every outstanding token, so late decode or send callbacks
     * for the old photo are ignored.
     */
    private void clear() {
        ++selection; photo = null; requestId = null; requestCaption = null;
        sending = false; loading = false; thumbnail.setImageDrawable(null);
        remove.setEnabled(true); tray.setVisibility(View.GONE);
    }

    /**
     * Returns false only when there was no photo or decode both before and after syncScope. If a
     * scope change just cleared a photo, it still returns true, so the action does not fall
     * through to a plain text send.
     */
    boolean sendIfAttached() {
        final boolean hadPhoto = hasImage() || loading;
        syncScope();
        if (loading) return true;
        if (!hasImage()) {
            if (hadPhoto) owner.update();
            return hadPhoto;
        }
        if (sending || !owner.ready()) return true;
        if (screen.homePreviewBusy()) {
            state.setText("请等上一条回复完成");
            return true;
        }
        final String draft = owner.draft.getText().toString();
        final String text = NativeHomeControls.clean(draft);
        // A retry with unchanged text keeps the old request id. Editing the caption, e.g. after a
        // failure, creates a new one.
        if (!text.equals(requestCaption)) {
            requestCaption = text;
            requestId = UUID.randomUUID().toString();
        }
        // Snapshots the fields because they may change before the nested callbacks run.
        final long token = selection;
        final int card = role;
        final long scope = account;
        final String retry = requestId;
        final Photo current = photo;
        final JSONObject body = new JSONObject();
        try {
            body.put("image_base64", current.jpeg).put("text", text).put("listing_id", card);
        } catch (JSONException error) {
            state.setText("照片无法发送");
            return true;
        }
        sending = true; remove.setEnabled(false); state.setText("正在发送照片…"); owner.update();
        screen.ensureHomePreview(card, session -> {
            // Drops the result if the draft was cleared, re-picked or moved to another card or
            // account while the session was being obtained.
            if (!accepts(token) || photo != current) return;
            // A null session or missing token is treated as a connection failure; the photo stays
            // staged.
            String previewToken = session == null ? "" :
                    session.optString("token", "");
            if (previewToken.isEmpty()) {
                failed("连接失败，照片仍在草稿");
                return;
            }
            String path = ENDPOINT + Uri.encode(previewToken) + "/image-message";
            screen.api.post(path, body, retry, response -> {
                // An account change discards the response entirely, while other changes still
                // record the messages and cache the thumbnail.
                if (scope != NativeVisibleReads.sessionStamp(screen.api)) return;
                boolean canUpdateDraft = accepts(token) && photo == current;
                JSONArray messages = response.isSuccessful() && response.data.optBoolean("ok", false)
                        ? response.data.optJSONArray("messages") : null;
                if (messages == null) {
                    // A 410 evicts the cached session only if it is still this same object, so a
                    // newer session is not discarded.
                    if (response.status == 410 &&
                            screen.sessions.get(card) == session) screen.sessions.remove(Integer.valueOf(card));
                    if (canUpdateDraft) failed(response.status == 404
                            ? "服务暂不支持发图，照片仍在草稿" :
                            response.message("发送失败，照片仍在草稿"));
                    return;
                }
                try { session.put("messages", messages); } catch (JSONException ignored) {}
                // decorate looks thumbnails up by an item's image_id, so one appears only where
                // that field equals this request id.
                sentImages.put(retry, smallBitmap(current.bitmap));
                if (canUpdateDraft) {
                    clear();
                    // The input is emptied only when its text is unchanged since sending began, so
                    // anything typed meanwhile is kept.
                    if (draft.contentEquals(owner.draft.getText())) owner.draft.setText("");
                    owner.update();
                }
                // Messages are shown only on the same card, outside grid mode and with the same
                // session object.
                if (owner.cardId() == card && !screen.gridMode &&
                        screen.sessions.get(card) == session) {
                    screen.showHomePreviewMessages(messages);
                }
            });
        });
        return true;
    }

    /**
     * Keeps photo and requestId, so pressing send again retries with the same id unless the
     * caption changed.
     */
    private void failed(String message) {
        sending = false; remove.setEnabled(true); state.setText(message); owner.update();
    }

    /**
     * Scales so the longer side is at most 256. For example, 1024x768 gives scale 0.25 and
     * 256x192. A 4000x5 image would round its height to 0, so it is clamped to 1.
     */
    private static Bitmap smallBitmap(Bitmap source) {
        int maximum = 256;
        float scale = Math.min(1f, (float) maximum / Math.max(source.getWidth(), source.getHeight()));
        return Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    /**
     * Sized so the longer side spans 108 dp; for example, a 256x192 thumbnail gets bounds of 108
     * dp by 81 dp and is drawn above the label text. Skipped if the session changed but syncScope
     * has not yet evicted the cache.
     */
    void decorate(JSONObject item, TextView label) {
        if (NativeVisibleReads.sessionStamp(screen.api) != account) return;
        Bitmap image = sentImages.get(item.optString("image_id", ""));
        if (image == null) return;
        BitmapDrawable drawable =
                new BitmapDrawable(owner.context.getResources(), image);
        float scale = (float) NativeHomeControls.dp(owner.context, 108) /
                Math.max(image.getWidth(), image.getHeight());
        drawable.setBounds(0, 0, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)));
        label.setCompoundDrawablesRelative(null, drawable, null, null);
        label.setCompoundDrawablePadding(NativeHomeControls.dp(owner.context, 4));
    }

    /**
     * bitmap drives the tray preview and the cached thumbnail; jpeg is the string sent as
     * image_base64.
     */
    static final class Photo {
        final Bitmap bitmap; final String jpeg;
        Photo(Bitmap bitmap, String jpeg) { this.bitmap = bitmap; this.jpeg = jpeg; }
    }
}
