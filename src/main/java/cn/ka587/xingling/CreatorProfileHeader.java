/*
 * Builds the public header of a creator profile page. appendPublic moves the header's identity row
 * into a Hero cover banner, loads the cover bitmap in the background and appends a Biography under
 * it. Hero takes over the page toolbar until restoreToolbar hands it back. attachOwnerCard
 * switches Hero to a frosted glass style, and each layout pass tells CoverPhoto where the toolbar,
 * identity row and card sit so it can rebuild its masks. The static bio helpers count, trim and
 * limit text by user-perceived characters (grapheme clusters), not chars.
 */
package cn.ka587.xingling;

import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.icu.text.BreakIterator;
import android.os.Build;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

final class CreatorProfileHeader {
    /**
     * Cap in grapheme clusters, as counted by characters(): previewBio cuts display text to this
     * many, and fitsBio allows at most this many.
     */
    static final int BIO_LIMIT = 50;
    /**
     * Separate cap on code points, so a bio of only 50 clusters still can't grow without bound
     * through long combining sequences.
     */
    private static final int MAX_BIO_CODE_POINTS = 1024;

    /**
     * Not instantiable; only static helpers and nested views are used.
     */
    private CreatorProfileHeader() {}

    /**
     * Reads the id with optLong, which gives 0 when it is missing, so an author without an id
     * always yields an empty path.
     */
    static String coverPath(JSONObject author) {
        return coverPath(author.optLong("id"), CreatorCatalog.value(author, "cover"));
    }

    static String coverPath(long id, String value) {
        // Accepts only this author's own cover endpoint with a 24-digit lowercase hex version. For
        // id 7, "/api/mobile/community/authors/7/cover?v=" plus 24 hex digits passes, but the same
        // path with id 8 or an uppercase digit fails. Callers treat the empty result as "no
        // cover".
        return id > 0 && value.matches("/api/mobile/community/authors/" + id + "/cover\\?v=[a-f0-9]{24}") ? value
                : "";
    }

    /**
     * page.head sits inside Hero.foreground, which is a direct child of Hero, so a Hero
     * grandparent means the toolbar is still borrowed. Otherwise nothing happens.
     */
    static void restoreToolbar(NativeCreatorCommunity.Page page) {
        if (page.head.getParent() instanceof ViewGroup
                && ((ViewGroup) page.head.getParent()).getParent() instanceof Hero) {
            ((Hero) ((ViewGroup) page.head.getParent()).getParent()).releaseToolbar();
        }
    }

    static Preview addPreview(LinearLayout parent, CreatorTheme theme) {
        Context context = parent.getContext();
        Preview preview = new Preview(context, theme);
        // Clamps 42% of the screen height in dp to 168..320. 800dp gives 336, clamped to 320;
        // 500dp gives 210; 300dp gives 126, raised to 168.
        int height = Math.max(168, Math.min(320,
                context.getResources().getConfiguration().screenHeightDp * 42 / 100));
        parent.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CreatorGlass.dp(context, height)));
        return preview;
    }

    /**
     * Runs only while the page is the front page and the hero is still in its body, so a tap after
     * navigation or teardown does nothing.
     */
    private static void previewPublic(NativeCreatorCommunity community, NativeCreatorCommunity.Page page, Hero hero) {
        if (!page.front() || hero.getParent() != page.body) return;
        // Uses the displayed drawable's constant state, so the preview gets its own Drawable
        // instance rather than the one the banner draws.
        Drawable.ConstantState source = hero.photo.getDrawable() == null ? null
                : hero.photo.getDrawable().getConstantState();
        // No drawable or no constant state means the cover hasn't loaded, so no preview opens.
        if (source == null) return;
        // The preview is added to the body of the page that community.authorStudioPage returns,
        // themed like the profile.
        Preview preview = addPreview(community
                        .authorStudioPage("主页背景图", hero).body,
                community.userProfileTheme());
        preview.photo.setImageDrawable(source.newDrawable());
    }

    /**
     * True only when the viewer is flagged as self, has a positive viewer_id and that id equals
     * the author's id. A missing viewer_id reads as 0 and fails.
     */
    static boolean showsPrivateStats(JSONObject viewer, JSONObject author) {
        long currentId = viewer.optLong("viewer_id");
        return viewer.optBoolean("self") && currentId > 0 && currentId == author.optLong("id");
    }

    /**
     * Expects header to be a direct child of page.body whose first child is a row with the name
     * TextView at index 1. If the shape doesn't match, no Hero is built, but the biography is
     * still appended.
     */
    static void appendPublic(NativeCreatorCommunity community, NativeCreatorCommunity.Page page, LinearLayout header,
                             JSONObject author, String bio) {
        Context context = header.getContext();
        CreatorTheme theme = community.userProfileTheme();
        // Is -1 when header isn't a direct child of page.body, which skips the Hero branch.
        int position = page.body.indexOfChild(header);
        View identity = header.getChildAt(0);
        if (position >= 0 && identity instanceof LinearLayout
                && ((LinearLayout) identity).getChildAt(1) instanceof TextView) {
            LinearLayout row = (LinearLayout) identity;
            TextView name = (TextView) row.getChildAt(1);
            header.removeView(row);
            // The Hero constructor reparents the toolbar and the row, so the row must leave header
            // first.
            Hero hero = new Hero(page, theme, row, name);
            hero.setTag("creator_public_banner");
            // Inserted at header's old index, so the banner sits directly above the remaining
            // header.
            page.body.addView(hero, position, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Hidden until a bitmap arrives, so an empty banner isn't a tap target.
            hero.coverAction.setVisibility(View.GONE);
            String coverPath = coverPath(author);
            // With no valid path there is no tap action and no request, and the banner keeps its
            // photo hidden.
            if (!coverPath.isEmpty()) {
                hero.onOpen("主页背景图，点击预览",
                        () -> previewPublic(community, page, hero));
                // The callback can arrive after the page closed or the hero was removed, and those
                // stale results are dropped. A null bitmap also leaves the banner without a cover.
                community.userProfileApi().loadBitmap(coverPath, bitmap -> {
                    if (!page.alive() || hero.getParent() != page.body || bitmap == null) return;
                    hero.setCover(bitmap, true);
                    hero.coverAction.setVisibility(View.VISIBLE);
                });
            }
        }
        // 15 is passed to setTextSize, which uses scaled pixels.
        Biography biography = new Biography(context, theme, 15);
        LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.topMargin = CreatorGlass.dp(context, 4f);
        // 4dp gap between the identity area and the biography.
        header.addView(biography, text);
        // Text is trimmed and cut to BIO_LIMIT clusters by previewBio.
        biography.setBiography(bio);
    }

    /**
     * Uses a grapheme-cluster iterator with the root locale, so counts don't vary with the device
     * language. An emoji ZWJ sequence counts as one character.
     */
    private static BreakIterator characters(CharSequence text) {
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(text.toString());
        return iterator;
    }

    /**
     * next(BIO_LIMIT) jumps 50 boundaries from the start and returns DONE when there are fewer, in
     * which case the whole trimmed bio is kept. With 60 clusters, the text is cut after the 50th
     * and trimmed again to drop a space left at the cut. Null becomes "".
     */
    static String previewBio(String value) {
        String bio = value == null ? "" : value.trim();
        int next = characters(bio).next(BIO_LIMIT);
        return next == BreakIterator.DONE ? bio : bio.substring(0, next).trim();
    }

    /**
     * Counts the boundaries after the start, so "" gives 0 and "ab" gives 2.
     */
    static int bioLength(CharSequence value) {
        int count = 0;
        BreakIterator iterator = characters(value);
        while (iterator.next() != BreakIterator.DONE) count++;
        return count;
    }

    /**
     * Both limits must hold. next(51) is DONE only when there are 50 or fewer clusters: 50
     * clusters fit, and 51 return an offset and fail.
     */
    static boolean fitsBio(String value) {
        return value.codePointCount(0, value.length()) <= MAX_BIO_CODE_POINTS
                && characters(value).next(BIO_LIMIT + 1) == BreakIterator.DONE;
    }

    /**
     * Under the InputFilter contract, null accepts the edit as typed, and a returned CharSequence
     * replaces the inserted range.
     */
    static InputFilter bioFilter() {
        return (source, start, end, destination, destinationStart, destinationEnd) -> {
            // before + inserted + after is the text as it would read after the edit.
            String before = destination.subSequence(0, destinationStart).toString();
            String after = destination.subSequence(destinationEnd, destination.length()).toString();
            CharSequence inserted = source.subSequence(start, end);
            // The common case: the whole edit fits and is accepted unchanged.
            if (fitsBio(before + inserted + after)) return null;
            // Otherwise keep the longest prefix of the inserted text that fits, ending on a
            // cluster boundary. Growing a prefix only adds clusters and code points, so the loop
            // stops at the first one that fails.
            int keep = 0;
            BreakIterator iterator = characters(inserted);
            for (int next = iterator.next(); next != BreakIterator.DONE; next = iterator.next()) {
                if (!fitsBio(before + inserted.subSequence(0, next) + after)) break;
                keep = next;
            }
            // When not even one cluster fits, the replaced destination text is returned, which
            // turns the edit into a no-op. With 48 clusters present, pasting "abcd" keeps "ab";
            // with 50 present, typing "a" keeps nothing.
            return keep == 0 ? destination.subSequence(destinationStart, destinationEnd)
                    : source.subSequence(start, start + keep);
        };
    }

    /**
     * Rounded panel that shows the whole cover fitted inside 12dp padding.
     */
    static final class Preview extends FrameLayout {
        final ImageView photo;

        Preview(Context context, CreatorTheme theme) {
            super(context);
            setTag("creator_cover_preview");
            setBackground(theme.panel(context, 22));
            // Clips the photo to the panel background's rounded outline.
            setClipToOutline(true);
            photo = new ImageView(context);
            int padding = CreatorGlass.dp(context, 12f);
            photo.setPadding(padding, padding, padding, padding);
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            photo.setContentDescription("完整主页背景图");
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(photo, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Cover banner that hosts the page toolbar and the profile identity row. */
    static final class Hero extends FrameLayout {
        private final NativeCreatorCommunity.Page page;
        private final CreatorTheme theme;
        private final LinearLayout identity;
        private final TextView name;
        /**
         * Package-visible so previewPublic can read the drawable currently shown.
         */
        final CoverPhoto photo;
        /**
         * Transparent view spanning the banner that acts as the cover's tap target. appendPublic
         * toggles its visibility.
         */
        final View coverAction;
        /**
         * Column of the toolbar, a spacer, the identity row and, in owner mode, the glass card.
         * Its measured height becomes the Hero's exact height.
         */
        private final LinearLayout foreground;
        /**
         * Weighted spacer: when onMeasure raises the foreground's minimum height, this absorbs the
         * extra space and pushes the identity row to the bottom. attachOwnerCard replaces it with
         * a fixed 29dp spacer.
         */
        private final View breathingRoom;
        private final FrameLayout titleSlot;
        /**
         * Snapshot of the title's original look, taken before any change. resetTitle and
         * releaseToolbar restore from it.
         */
        private final int toolbarInk, toolbarLines, titleVisibility, titleStart, titleTop, titleEnd, titleBottom;
        private final Drawable toolbarBackground;
        /**
         * Null until attachOwnerCard runs. A non-null value switches appearance, layout and photo
         * drawing to owner mode.
         */
        private LinearLayout glassCard;
        private View backButton;
        /**
         * Original backgrounds, colours and animator, saved so releaseToolbar and
         * updateInboxAppearance can put them back.
         */
        private Drawable backBackground;
        private Button inbox;
        private Drawable inboxBackground;
        private ColorStateList inboxInk;
        private StateListAnimator inboxAnimator;
        /**
         * Current cover state. setCover re-runs appearance and layout only when one of these
         * flips.
         */
        private boolean hasCover;
        private boolean framed;

        Hero(NativeCreatorCommunity.Page page, CreatorTheme theme, LinearLayout identity, TextView name) {
            super(page.body.getContext());
            Context context = getContext();
            this.page = page;
            this.theme = theme;
            this.identity = identity;
            this.name = name;
            // Must run before anything restyles the title, or the snapshot would capture the
            // changed look.
            toolbarInk = page.title.getCurrentTextColor();
            toolbarLines = page.title.getMaxLines();
            titleVisibility = page.title.getVisibility();
            titleStart = page.title.getPaddingStart();
            titleTop = page.title.getPaddingTop();
            titleEnd = page.title.getPaddingEnd();
            titleBottom = page.title.getPaddingBottom();
            toolbarBackground = page.title.getBackground();
            /* Wrap the toolbar title in a slot that takes over its place and layout params. */
            titleSlot = new FrameLayout(context);
            // The slot takes the title's index and layout params, so the head row's layout is
            // unchanged. Padding on the slot can then inset the title panel without touching the
            // head.
            int titleIndex = page.head.indexOfChild(page.title);
            ViewGroup.LayoutParams titleParams = page.title.getLayoutParams();
            page.head.removeViewAt(titleIndex);
            page.head.addView(titleSlot, titleIndex, titleParams);
            titleSlot.addView(page.title, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.CENTER_VERTICAL));

            photo = new CoverPhoto(context);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setTag("creator_profile_cover_photo");
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Children are drawn in the order added: photo, then the tap target, then the
            // foreground on top.
            addView(photo, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            coverAction = new View(context);
            coverAction.setTag("creator_profile_cover_action");
            addView(coverAction, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            foreground = DirectoryUi.column(context);
            foreground.setPaddingRelative(dip(12), 0, dip(12), dip(18));
            ((ViewGroup) page.head.getParent()).removeView(page.head);
            foreground.addView(page.head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            breathingRoom = new View(context);
            // 10dp height with weight 1, so this spacer takes any extra height in the column.
            foreground.addView(breathingRoom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(10), 1f));

            // The name may wrap to two lines and is ellipsized after that.
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            foreground.addView(identity, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(foreground, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // With no cover yet this hides the photo and keeps the title's original look.
            updateAppearance();
        }

        /** Moves the owner's card into the cover's foreground and styles it as glass. */
        void attachOwnerCard(LinearLayout card) {
            // Also hides the title, and gives the back button (the head's first child) a glass
            // background that keeps 3.0 contrast for theme.ink over light or dark cover.
            glassCard = card;
            page.title.setVisibility(View.GONE);
            backButton = page.head.getChildAt(0);
            backBackground = backButton.getBackground();
            setBackBackground(toolbarGlass(theme.ink, 3.0));
            View message = page.head.findViewWithTag("creator_home_messages");
            // The inbox button is optional; only a Button with this tag is restyled, and its
            // original look is saved first.
            if (message instanceof Button) {
                inbox = (Button) message;
                inboxBackground = inbox.getBackground();
                inboxInk = inbox.getTextColors();
                inboxAnimator = inbox.getStateListAnimator();
            }
            // Fixed spacer without weight. With foreground padding removed, the head and identity
            // get 12dp side margins and the card spans the full width.
            breathingRoom.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(29)));
            foreground.setPaddingRelative(0, 0, 0, 0);
            LinearLayout.LayoutParams head = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            head.topMargin = dip(0);
            head.setMarginStart(dip(12));
            head.setMarginEnd(dip(12));
            page.head.setLayoutParams(head);
            LinearLayout.LayoutParams profile = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            profile.topMargin = dip(0);
            profile.setMarginStart(dip(12));
            profile.setMarginEnd(dip(12));
            identity.setLayoutParams(profile);
            LinearLayout.LayoutParams studio = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            studio.topMargin = dip(10);
            studio.setMarginStart(dip(0));
            studio.setMarginEnd(dip(0));
            // The card goes last in the column, below the identity row, with a 10dp top gap.
            foreground.addView(card, studio);
            card.setTag("creator_home_glass_card");
            // Re-applies styling now that glassCard is set, switching to the owner look.
            updateAppearance();
        }

        /**
         * Makes the tap target announce itself as a button with the given description.
         * CreatorGlass.touch wires the action.
         */
        void onOpen(String description, Runnable action) {
            coverAction.setContentDescription(description);
            coverAction.setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.setClassName(Button.class.getName());
                }
            });
            CreatorGlass.touch(coverAction, false, action);
        }

        /**
         * Framing needs canFrame, a non-null bitmap, and an export ratio as judged by
         * CreatorCoverFrame. A null bitmap clears the cover.
         */
        void setCover(Bitmap bitmap, boolean canFrame) {
            boolean shouldFrame = canFrame && bitmap != null
                    && CreatorCoverFrame.isExportRatio(bitmap.getWidth(), bitmap.getHeight());
            photo.setPhoto(bitmap, shouldFrame);
            // A new bitmap in the same state only updates the photo. Appearance and layout are
            // redone only when presence or framing changes.
            if (hasCover != (bitmap != null) || framed != shouldFrame) {
                hasCover = bitmap != null;
                framed = shouldFrame;
                updateAppearance();
                requestLayout();
            }
        }

        /**
         * Applies the style for the current mode: no cover, cover with a plain toolbar, or owner
         * glass card with or without a cover.
         */
        private void updateAppearance() {
            photo.setVisibility(hasCover ? View.VISIBLE : View.GONE);
            if (hasCover && glassCard == null) {
                /* Raise the title panel's opacity until it contrasts over both black and white
                 * cover backdrops. */
                int fill = 228;
                // Starts at 228 and steps by 6: 228, 234, 240, 246, 252, then 255. It stops at 255
                // even if 4.65 contrast is still not reached.
                while (fill < 255 && (CreatorTheme.ratio(theme.opposite, titleSurface(0xff000000, fill))
                        < 4.65 || CreatorTheme.ratio(theme.opposite,
                        titleSurface(0xffffffff, fill)) < 4.65)) {
                    fill = Math.min(255, fill + 6);
                }
                // Insets the title panel inside its slot; the slot's padding is zeroed again in
                // the other branch.
                titleSlot.setPaddingRelative(dip(6), 0, dip(4), 0);
                page.title.setBackground(CreatorGlass.round(getContext(),
                        CreatorTheme.alpha(theme.control, fill), 12f, 0));
                page.title.setPaddingRelative(dip(7), dip(4), dip(7), dip(4));
                page.title.setMaxLines(2);
                // CreatorTheme.readableOn gets the original ink, theme.opposite, the 4.65 target
                // and the fill as seen over black and over white.
                page.title.setTextColor(CreatorTheme.readableOn(toolbarInk, theme.opposite,
                        4.65, titleSurface(0xff000000, fill),
                        titleSurface(0xffffffff, fill)));
            } else {
                // Covers both no cover and owner mode: the title keeps its original style. In
                // owner mode it is also hidden.
                titleSlot.setPadding(0, 0, 0, 0);
                resetTitle();
            }
            // Default name colour, overridden below when an owner card shows over a cover.
            name.setTextColor(CreatorPortfolioChrome.primary(theme));
            if (glassCard != null) {
                updateInboxAppearance(hasCover);
                if (hasCover) {
                    // Shadow colour is white for light themes and black for dark ones. The card
                    // body mixes theme.glass with it and ramps from alpha 0xbe to 0xd3, ending in
                    // theme.glass at 0xf5.
                    int shadow = theme.light ? 0xffffffff : 0xff000000;
                    int body = CreatorTheme.mix(theme.glass, shadow, 0.45f);
                    GradientDrawable panel = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{CreatorTheme.alpha(body, 0xbe), CreatorTheme.alpha(body, 0xd3),
                                    CreatorTheme.alpha(theme.glass, 0xf5)});
                    panel.setCornerRadius(dip(22));
                    panel.setStroke(dip(1), CreatorTheme.alpha(theme.line, 0xa0));
                    glassCard.setBackground(panel);
                    name.setTextColor(theme.opposite);
                    // A 3dp text shadow keeps the name readable over the photo.
                    name.setShadowLayer(dip(3), 0, dip(1), shadow);
                } else {
                    glassCard.setBackground(HomeProfileRestore.profilePanel(theme, getContext(), 22));
                    // Clears the shadow once no cover is behind the name.
                    name.setShadowLayer(0, 0, 0, 0);
                }
            }
        }

        private void updateInboxAppearance(boolean glass) {
            if (inbox == null) return;
            // Padding is saved because setBackground can replace a view's padding with the new
            // drawable's padding.
            int left = inbox.getPaddingStart();
            int top = inbox.getPaddingTop();
            int right = inbox.getPaddingEnd();
            int bottom = inbox.getPaddingBottom();
            if (glass) {
                inbox.setBackground(toolbarGlass(theme.opposite, 4.65));
                // Drops the animator and elevation so the glass button casts no shadow over the
                // photo. The else branch restores the saved animator and colours.
                inbox.setStateListAnimator(null);
                inbox.setElevation(0);
                inbox.setTranslationZ(0);
                inbox.setTextColor(theme.opposite);
            } else {
                inbox.setBackground(inboxBackground);
                inbox.setStateListAnimator(inboxAnimator);
                inbox.setTextColor(inboxInk);
            }
            inbox.setPaddingRelative(left, top, right, bottom);
        }

        /**
         * The base colour nudges theme.control toward theme.opposite, by 5% on light themes and
         * 10% on dark ones. The fill alpha then climbs from 160 by 6 (160, 166, …, 250, 255) until
         * the label meets the target over both white and black. The ripple uses the label colour
         * at alpha 0x22.
         */
        private Drawable toolbarGlass(int usableLabel, double targetContrast) {
            /* Raise the fill's opacity until the label contrasts over both white and black
             * backdrops. */
            int base = CreatorTheme.mix(theme.control, theme.opposite, theme.light ? 0.05f : 0.1f);
            int fill = 160;
            while (fill < 0xff) {
                int lightFill = CreatorTheme.mix(0xffffffff, base, fill / 255f);
                int darkFill = CreatorTheme.mix(0xff000000, base, fill / 255f);
                if (CreatorTheme.ratio(usableLabel, lightFill) >= targetContrast
                        && CreatorTheme.ratio(usableLabel, darkFill) >= targetContrast)
                    break;
                fill = Math.min(0xff, fill + 6);
            }
            return new RippleDrawable(ColorStateList.valueOf(CreatorTheme.alpha(usableLabel, 0x22)),
                    CreatorGlass.round(getContext(), CreatorTheme.alpha(base, fill), 18f, 0), null);
        }

        /**
         * Keeps the button's padding across the background swap.
         */
        private void setBackBackground(Drawable back) {
            int left = backButton.getPaddingStart();
            int top = backButton.getPaddingTop();
            int right = backButton.getPaddingEnd();
            int bottom = backButton.getPaddingBottom();
            backButton.setBackground(back);
            backButton.setPaddingRelative(left, top, right, bottom);
        }

        /**
         * The title fill with alpha/255 opacity as seen over a black or white backdrop, built with
         * CreatorTheme.mix.
         */
        private int titleSurface(int ink, int alpha) {
            return CreatorTheme.mix(ink, theme.control, alpha / 255f);
        }

        /**
         * Restores style only. Visibility is restored separately in releaseToolbar.
         */
        private void resetTitle() {
            page.title.setBackground(toolbarBackground);
            page.title.setPaddingRelative(titleStart, titleTop, titleEnd, titleBottom);
            page.title.setMaxLines(toolbarLines);
            page.title.setTextColor(toolbarInk);
        }

        private int dip(int value) {
            return CreatorGlass.dp(getContext(), value);
        }

        /**
         * The target height is 60% of the width, clamped to 194..256dp, and a framed cover needs
         * at least the frame height. For a 360dp width that is 216dp; for 480dp it is 288, clamped
         * to 256. The target only becomes the foreground's minimum when there is a cover and no
         * card; otherwise the banner wraps its content.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.max(dip(194), Math.min(dip(256), Math.round(width * 0.6f)));
            if (framed) height = Math.max(height, (int) Math.ceil(CreatorCoverFrame.heightForWidth(width)));
            int minimumForeground = hasCover && glassCard == null ? height : 0;
            // setMinimumHeight requests layout, so it is called only on change to avoid repeated
            // layout passes.
            if (foreground.getMinimumHeight() != minimumForeground) foreground.setMinimumHeight(minimumForeground);
            /* Measure the foreground, then use its height as this view's exact height. */
            foreground.measure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    foreground.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        /**
         * After children are placed, passes toolbar bottom, identity top and card top to the
         * photo. The photo fills the Hero, so these coordinates serve directly as the photo's own.
         * Without a cover nothing is computed.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!hasCover) return;
            if (glassCard != null) {
                /* Union the first identity child with the name's visible text lines, not the
                 * whole TextView. */
                Rect face = bounds(identity.getChildAt(0));
                Rect label = bounds(name);
                Layout layout = name.getLayout();
                if (layout != null && layout.getLineCount() > 0) {
                    // Starts at +infinity and 0 so the min/max loop finds the widest extent over
                    // all lines.
                    float lineLeft = Float.POSITIVE_INFINITY;
                    float lineRight = 0;
                    for (int line = 0; line < layout.getLineCount(); line++) {
                        lineLeft = Math.min(lineLeft, layout.getLineLeft(line));
                        lineRight = Math.max(lineRight, layout.getLineRight(line));
                    }
                    // Layout line positions are relative to the text area, which starts after the
                    // compound padding, including any drawable.
                    int textLeft = label.left + name.getCompoundPaddingLeft();
                    label.left = textLeft + (int) Math.floor(lineLeft);
                    label.right = textLeft + (int) Math.ceil(lineRight);
                }
                face.union(label);
                // Stored only; the photo rebuilds on the position call below.
                photo.setIdentityFocus(face);
            }
            // A card top of -1 keeps the photo in fade mode; otherwise it draws the frosted owner
            // look.
            photo.position(page.head.getBottom(), identity.getTop(), glassCard == null ? -1 : glassCard.getTop());
        }

        /**
         * Converts a descendant's full bounds into Hero coordinates.
         * offsetDescendantRectToMyCoords throws if target isn't a descendant.
         */
        private Rect bounds(View target) {
            Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
            offsetDescendantRectToMyCoords(target, rect);
            return rect;
        }

        private void releaseToolbar() {
            /* Put the original title and toolbar back in their places. */
            int titleIndex = page.head.indexOfChild(titleSlot);
            ViewGroup.LayoutParams titleParams = titleSlot.getLayoutParams();
            titleSlot.removeView(page.title);
            page.head.removeViewAt(titleIndex);
            page.head.addView(page.title, titleIndex, titleParams);
            page.title.setVisibility(titleVisibility);
            resetTitle();
            if (backButton != null) setBackBackground(backBackground);
            // Puts the inbox button back to its saved look; the back button is restored only if an
            // owner card was attached.
            updateInboxAppearance(false);
            foreground.removeView(page.head);
            // The head goes to index 0 of page.layout; the Hero itself stays in the body.
            page.layout.addView(page.head, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Draws the cover photo faded out below the toolbar, or frosted behind the owner's card. */
    static final class CoverPhoto extends ImageView {
        /**
         * paint draws fade mode and frost draws owner mode. rebuild clears or replaces both, so at
         * most one has a shader at a time.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
        private final Paint frost = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Corner radius for the drawn photo, 20dp.
         */
        private final float radius;
        private Bitmap bitmap;
        private Bitmap lowDetail;
        private float photoHeight;
        /**
         * Geometry last passed to position, in this view's coordinates. identity stays 0 until the
         * first layout, which blocks drawing.
         */
        private int bar;
        private int identity;
        /**
         * -1 selects fade mode; 0 or more is the owner card's top.
         */
        private int cardTop = -1;
        private int width;
        private int height;
        private boolean framed;
        private Rect person;
        /**
         * Set by setIdentityFocus so the next position call rebuilds even if no geometry changed.
         */
        private boolean focusChanged;

        CoverPhoto(Context context) {
            super(context);
            radius = CreatorGlass.dp(context, 20f);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        /**
         * Does nothing for the same bitmap and framing. A new bitmap drops the cached blur so it
         * is rebuilt for the new image.
         */
        void setPhoto(Bitmap source, boolean shouldFrame) {
            if (bitmap == source && framed == shouldFrame) return;
            if (bitmap != source) lowDetail = null;
            bitmap = source;
            framed = shouldFrame;
            // onDraw doesn't call super, so the image only shows through the shaders. The drawable
            // set here is what previewPublic copies.
            setImageBitmap(source);
            rebuild();
        }

        /**
         * Stores the focus only; the rebuild waits for position.
         */
        void setIdentityFocus(Rect focus) {
            if (Objects.equals(person, focus)) return;
            person = focus;
            focusChanged = true;
        }

        /**
         * Skips the rebuild when nothing changed, because it allocates new shaders and may blur a
         * bitmap.
         */
        void position(int navigation, int portraitTop, int guardedTop) {
            if (!focusChanged && bar == navigation && identity == portraitTop && cardTop == guardedTop
                    && width == getWidth() && height == getHeight()) return;
            focusChanged = false;
            bar = navigation;
            identity = portraitTop;
            cardTop = guardedTop;
            width = getWidth();
            height = getHeight();
            rebuild();
        }

        private void rebuild() {
            frost.setShader(null);
            // Before the first layout, or without a bitmap, the fade shader is cleared and nothing
            // is drawn.
            if (bitmap == null || width <= 0 || height <= 0 || identity <= 0) {
                paint.setShader(null);
                invalidate();
                return;
            }
            if (cardTop >= 0) {
                rebuildOwnerPhoto();
                invalidate();
                return;
            }
            // The photo area is the full height, or at most the frame height for framed covers.
            photoHeight = framed ? Math.min((float) height,
                    CreatorCoverFrame.heightForWidth(width)) : height;
            // Centre-crop scale. For a 360x240 view and a 1200x600 bitmap: max(0.3, 0.4) = 0.4,
            // giving 480x240 shifted 60 left. Framed covers instead fit the width and align to the
            // top: 0.3, giving 360x180 at y 0.
            float scale = Math.max((float) width / bitmap.getWidth(),
                    (float) height / bitmap.getHeight());
            if (framed) scale = (float) width / bitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - bitmap.getWidth() * scale) * 0.5f,
                    framed ? 0 : (height - bitmap.getHeight() * scale) * 0.5f);
            BitmapShader image = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            image.setLocalMatrix(matrix);
            float softFloor = CreatorGlass.dp(getContext(), 38f);
            float sharpFloor = CreatorGlass.dp(getContext(), 64f);
            float skyInfluence = CreatorGlass.dp(getContext(), 30f);
            // Shade starts at the later of 6dp above the toolbar bottom or 108dp above the
            // identity row.
            float shadeStart = Math.max((float) bar - CreatorGlass.dp(getContext(), 6f),
                    identity - CreatorGlass.dp(getContext(), 108f));
            float contentSafeFloat = identity - sharpFloor;
            // The floor is at least 38dp, before the identity top, and no later than shadeStart or
            // 64dp above identity. In dp, with bar 56 and identity 160: shadeStart 52, floor 52,
            // ceiling min(photoHeight, 190), anchor (160-52)/(190-52) ≈ 0.78.
            float floor = Math.min(identity - 1f,
                    Math.max(softFloor, Math.min(shadeStart, contentSafeFloat)));
            float ceiling = Math.min(photoHeight, identity + skyInfluence);
            float feather = Math.min(CreatorGlass.dp(getContext(), 54f), 0.4f * ceiling);
            // For framed covers the fade starts early enough to leave at least the feather length
            // before the ceiling.
            float start = framed ? Math.min(floor, ceiling - feather) : floor;
            // The fraction of the gradient at the identity top, clamped to 0.02..0.98. Scaling the
            // stops by it brings alpha down to 0x12 by the identity row and to 0 at the ceiling.
            float anchor = Math.max(0.02f, Math.min(0.98f, (identity - start) / (ceiling - start)));
            /* Keep the photo opaque down to the start line, then fade it out around the
             * identity row. */
            LinearGradient fade = new LinearGradient(0, start, 0, ceiling,
                    new int[]{0xff000000, 0xf8000000, 0xba000000, 0x64000000,
                            0x12000000, 0x00000000},
                    new float[]{0, .22f * anchor, .50f * anchor, .75f * anchor, anchor, 1},
                    Shader.TileMode.CLAMP);
            // DST_IN keeps the photo only where the fade is opaque. CLAMP makes the photo fully
            // opaque above start and invisible below ceiling.
            paint.setShader(new ComposeShader(image, fade, PorterDuff.Mode.DST_IN));
            invalidate();
        }

        /**
         * The photo area reaches at least the frame height and 104dp past the card top, capped at
         * the view height.
         */
        private void rebuildOwnerPhoto() {
            float release = CreatorGlass.dp(getContext(), 36f);
            photoHeight = Math.min((float) height, Math.max(CreatorCoverFrame.heightForWidth(width),
                    cardTop + CreatorGlass.dp(getContext(), 104f)));
            float scale = Math.max((float) width / bitmap.getWidth(), photoHeight / bitmap.getHeight());
            float originX = (width - bitmap.getWidth() * scale) * 0.5f;
            // Centre-crop. Framed covers centre vertically; others keep 32% of the overflow above.
            // With 100px overflow, originY is -50 framed or -32 otherwise.
            float originY = (photoHeight - bitmap.getHeight() * scale) * (framed ? 0.5f : 0.32f);
            /* A sharp copy of the cover and a blurred low-detail copy placed the same way. */
            BitmapShader sharp = photoShader(bitmap, scale, originX, originY);
            // The blur is cached per bitmap and survives rebuilds caused only by layout changes.
            if (lowDetail == null) lowDetail = blurredCover(bitmap);
            BitmapShader soft = photoShader(lowDetail, scale, originX, originY);
            // Linear filtering, available from API 33, smooths the small blurred copy when it is
            // stretched to the cover size.
            if (Build.VERSION.SDK_INT >= 33) soft.setFilterMode(BitmapShader.FILTER_MODE_LINEAR);

            /* Mask selecting where the blurred copy shows: from the card's top edge downwards,
             * plus a glow around the identity row. */
            Shader visible = new LinearGradient(0, cardTop, 0, cardTop + release,
                    new int[]{0x00ffffff, 0x20ffffff, 0x44ffffff}, new float[]{0, .5f, 1},
                    Shader.TileMode.CLAMP);
            Shader focus = focusFog(person);
            if (focus != null) {
                // The glow is revealed from focusStart to 3dp below the identity top. Holding
                // focusStart at or below the toolbar bottom keeps the glow off the toolbar, and
                // the +1 prevents a zero-length gradient.
                float focusStart = Math.max(bar, identity - CreatorGlass.dp(getContext(), 12f));
                LinearGradient reveal = new LinearGradient(0, focusStart, 0,
                        Math.max(focusStart + 1, identity + CreatorGlass.dp(getContext(), 3f)),
                        0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
                ComposeShader containedFocus = new ComposeShader(focus, reveal,
                        PorterDuff.Mode.DST_IN);
                // SRC_OVER adds the contained glow on top of the card mask.
                visible = new ComposeShader(visible, containedFocus, PorterDuff.Mode.SRC_OVER);
            }
            // Horizontal mask: full up to 36% of the width and zero from 58%, so the blur only
            // shows on the left part of the banner.
            LinearGradient textNeutral = new LinearGradient(width * .36f, 0, width * .58f, 0,
                    new int[]{0xffffffff, 0xc8ffffff, 0x37ffffff, 0x00ffffff},
                    new float[]{0, .33f, .68f, 1}, Shader.TileMode.CLAMP);
            visible = new ComposeShader(visible, textNeutral, PorterDuff.Mode.DST_IN);
            // Fades everything out over the last 62dp of the photo area, never starting above the
            // card top. The +1 keeps the gradient from collapsing to zero length.
            LinearGradient foot = new LinearGradient(0, Math.max(cardTop, photoHeight - CreatorGlass.dp(getContext(), 62f)),
                    0, Math.max(cardTop + 1, photoHeight), 0xff000000, 0x00000000,
                    Shader.TileMode.CLAMP);
            // The blurred copy is kept only where the mask allows, drawn over the sharp copy, and
            // then the whole result is faded by foot.
            visible = new ComposeShader(soft, visible, PorterDuff.Mode.DST_IN);
            visible = new ComposeShader(sharp, visible, PorterDuff.Mode.SRC_OVER);
            visible = new ComposeShader(visible, foot, PorterDuff.Mode.DST_IN);
            frost.setShader(visible);
            // Clearing paint makes onDraw use frost.
            paint.setShader(null);
        }

        /** Downscales the cover to at most 320px and box-blurs it three times in both directions. */
        private static Bitmap blurredCover(Bitmap source) {
            // Shrinks the longest side to 320px and never enlarges: 1600x900 becomes 320x180,
            // while 200x100 stays as it is.
            float scale = Math.min(1, 320f / Math.max(source.getWidth(), source.getHeight()));
            int mapWidth = Math.max(1, Math.round(source.getWidth() * scale));
            int mapHeight = Math.max(1, Math.round(source.getHeight() * scale));
            Bitmap small = Bitmap.createScaledBitmap(source, mapWidth, mapHeight, true);
            // getPixels can't read HARDWARE bitmaps, so those are first copied to ARGB_8888.
            Bitmap mutable = small.getConfig() == Bitmap.Config.HARDWARE
                    ? small.copy(Bitmap.Config.ARGB_8888, false) : small;
            int[] current = new int[mapWidth * mapHeight];
            int[] scratch = new int[current.length];
            mutable.getPixels(current, 0, mapWidth, 0, 0, mapWidth, mapHeight);
            // The radius is 1/46 of the shorter side, at least 1. For 320x180 that gives 3, a
            // 7-pixel window.
            int radius = Math.max(1, Math.min(mapWidth, mapHeight) / 46);
            for (int pass = 0; pass < 3; pass++) {
                /* Separable box passes, repeated, approximate a Gaussian blur. */
                blurLines(current, scratch, mapHeight, mapWidth, mapWidth, 1, radius);
                blurLines(scratch, current, mapWidth, mapHeight, 1, mapWidth, radius);
            }
            // Builds a new ARGB_8888 bitmap from the blurred pixels.
            return Bitmap.createBitmap(current, mapWidth, mapHeight,
                    Bitmap.Config.ARGB_8888);
        }

        /**
         * Sliding-window box blur along each line. Indices are clamped, so edge pixels repeat. The
         * first loop sums the window around x=0. Each step writes the average, then adds the pixel
         * entering at x+r+1 and removes the one leaving at x-r. With r=1 and line [10,20,30] the
         * output is [13,20,26], since integer division truncates.
         */
        private static void blurLines(int[] source, int[] target, int lines, int linePixels,
                                      int lineStride, int pixelStride, int radius) {
            int count = radius * 2 + 1;
            for (int line = 0; line < lines; line++) {
                int begin = line * lineStride;
                int alpha = 0, red = 0, green = 0, blue = 0;
                for (int x = -radius; x <= radius; x++) {
                    int color = source[Math.max(0, Math.min(linePixels - 1, x)) * pixelStride + begin];
                    alpha += color >>> 24;
                    red += color >>> 16 & 0xff;
                    green += color >>> 8 & 0xff;
                    blue += color & 0xff;
                }
                for (int x = 0; x < linePixels; x++) {
                    // Each channel average stays within 0..255, so the shifts and ORs don't
                    // overflow into neighbouring channels.
                    target[x * pixelStride + begin] = alpha / count << 24
                            | red / count << 16 | green / count << 8 | blue / count;
                    int entering = source[Math.min(linePixels - 1, x + radius + 1) * pixelStride + begin];
                    int leaving = source[Math.max(0, x - radius) * pixelStride + begin];
                    alpha += (entering >>> 24) - (leaving >>> 24);
                    red += (entering >>> 16 & 0xff) - (leaving >>> 16 & 0xff);
                    green += (entering >>> 8 & 0xff) - (leaving >>> 8 & 0xff);
                    blue += (entering & 0xff) - (leaving & 0xff);
                }
            }
        }

        /** Oval white glow centred on the identity bounds, or null when there are none. */
        private Shader focusFog(Rect focus) {
            // Null or empty bounds give no glow. The radii are 57% of the width and 58% of the
            // height plus 12dp: a 200x80 rect gets 114+12dp by 46.4+12dp.
            if (focus == null || focus.isEmpty()) return null;
            float padding = CreatorGlass.dp(getContext(), 12f);
            float rx = focus.width() * .57f + padding;
            float ry = focus.height() * .58f + padding;
            RadialGradient shader = new RadialGradient(0, 0, 1,
                    new int[]{0x78ffffff, 0x68ffffff, 0x38ffffff, 0x0effffff, 0x00ffffff},
                    new float[]{0, .52f, .74f, .91f, 1}, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // A unit-radius gradient is scaled into an ellipse and moved to the focus centre.
            matrix.setScale(rx, ry);
            matrix.postTranslate(focus.exactCenterX(), focus.exactCenterY());
            shader.setLocalMatrix(matrix);
            return shader;
        }

        /**
         * Sizing uses the cover's own dimensions, so the 320px blurred copy lands exactly over the
         * sharp one with the same origin.
         */
        private BitmapShader photoShader(Bitmap source, float scale, float originX, float originY) {
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            /* Stretch this source to the cover's scaled size, whatever its own pixel size. */
            matrix.setScale(bitmap.getWidth() * scale / source.getWidth(),
                    bitmap.getHeight() * scale / source.getHeight());
            matrix.postTranslate(originX, originY);
            shader.setLocalMatrix(matrix);
            return shader;
        }

        /**
         * Doesn't call super, so only the active shader is painted, as a rounded rect of the
         * cached width by photoHeight. Any space below the photo area stays empty.
         */
        @Override protected void onDraw(Canvas canvas) {
            if (frost.getShader() != null) {
                canvas.drawRoundRect(0, 0, width, photoHeight, radius, radius, frost);
                return;
            }
            if (paint.getShader() == null) return;
            canvas.drawRoundRect(0, 0, width, photoHeight, radius, radius, paint);
        }
    }

    /**
     * Supporting-colour body text with a high-quality line break strategy.
     */
    static final class Biography extends TextView {
        Biography(Context context, CreatorTheme theme, int size) {
            super(context);
            setTag("creator_biography");
            setTextSize(size);
            setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            // Adds 2dp between lines with a multiplier of 1.
            setLineSpacing(CreatorGlass.dp(context, 2f), 1);
            setTextColor(CreatorPortfolioChrome.supporting(theme));
            setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        }

        /**
         * Null becomes empty; other text is trimmed and cut to BIO_LIMIT clusters.
         */
        void setBiography(String value) {
            setText(previewBio(value));
        }
    }
}
