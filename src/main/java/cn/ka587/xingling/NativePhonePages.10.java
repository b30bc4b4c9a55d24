package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class NativePhonePages {
    static final class Glass {
        static final int MINT = 0xff6fe3b4, AMBER = 0xffffc46b, RED = 0xffff7a8a;
        static int CYAN = 0xff5ee7ff, BLUE = 0xff6fa8ff,
                PINK = 0xffff65ba, VIOLET = 0xffa78bfa;

        static int mix(int a, int b, float t) {
            // t is clamped to 0..1 and the result is always opaque. For example, black mixed with
            // white at .5 gives 128 per channel, since 127.5 rounds up.
            t = Math.max(0, Math.min(1, t)); return Color.rgb(Math.round(Color.red(a) * (1 - t) + Color.red(b) * t),
                    Math.round(Color.green(a) * (1 - t) + Color.green(b) * t),
                    Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t)); }
        /**
         * Only CYAN, BLUE, PINK and VIOLET follow the accent, which is why they are not final.
         * MINT, AMBER and RED stay fixed.
         */
        static void sync() { CYAN = accent(); BLUE = mix(CYAN, 0xff6fa8ff, .45f);
            PINK = mix(CYAN, 0xffff65ba, .45f); VIOLET = mix(CYAN, 0xffa78bfa, .5f); }
        /**
         * f replaces the colour's own alpha and is expected in 0..1. For example, .10 gives alpha
         * round(25.5)=26, so alpha(CYAN,.10f) is 0x1a5ee7ff.
         */
        static int alpha(int c, float f) { return (Math.round(f * 255) << 24) | (c & 0xffffff); }
        static int ink() { return light() ? textColor() : 0xffeef4f8; }
        static int muted() { return light() ? 0xff657586 : 0xff71808f; }
        static int bg() { return background(); }
        // 浅色模式下按 0.46 调暗颜色，深色模式原样返回。
        static int tint(int c) { return light() ? Color.rgb((int) (Color.red(c) * .46),(int) (Color.green(c) * .46),(int) (Color.blue(c) * .46)) : c; }

        static GradientDrawable shape(Context ctx, int fill, int radiusDp, int strokeColor) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(fill); d.setCornerRadius(dp(ctx, radiusDp));
            // A zero stroke colour means no border, so transparent black cannot be used as a
            // stroke.
            if (strokeColor != 0) d.setStroke(dp(ctx, 1), strokeColor); return d;
        }

        static TextView text(Context ctx, String value, int sp, int color) {
            TextView v = new TextView(ctx); v.setText(value); v.setTextSize(sp); v.setTextColor(color);
            v.setIncludeFontPadding(false); return v;
        }

        static LinearLayout column(Context ctx) { LinearLayout v = new LinearLayout(ctx); v.setOrientation(LinearLayout.VERTICAL); return v; }
        static void gap(LinearLayout p, int h) { p.addView(new View(p.getContext()), new LinearLayout.LayoutParams(1, dp(p.getContext(), h))); }

        static void section(LinearLayout p, String title, String meta) {
            Context ctx = p.getContext(); LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(ctx, 3), dp(ctx, 18), dp(ctx, 3), dp(ctx, 8));
            // Zero width with weight 1 pushes meta to the right edge.
            TextView t = text(ctx, title, 10, muted()); t.setLetterSpacing(.16f); row.addView(t, new LinearLayout.LayoutParams(0,-2,1));
            row.addView(text(ctx, meta, 10, muted())); p.addView(row);
        }

        static LinearLayout group(LinearLayout parent) {
            Context ctx = parent.getContext(); LinearLayout g = column(ctx);
            // 深色模式为面板色的纵向渐变，浅色模式为纯面板色。
            GradientDrawable groupBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, light() ? new int[]{panel(), panel()} : new int[]{mix(panel(),0xffffffff,.045f),mix(panel(),background(),.28f)});
            groupBg.setCornerRadius(dp(ctx, 20));
            // This stroke width is 1 raw pixel, not 1dp as in shape().
            groupBg.setStroke(1, light() ? 0x14000000 : 0x14ffffff);
            g.setBackground(groupBg);
            // Clipping to the rounded outline keeps row ripples and dividers inside the 20dp
            // corners.
            g.setClipToOutline(true); parent.addView(g, new LinearLayout.LayoutParams(-1, -2)); return g;
        }

        static LinearLayout hero(LinearLayout parent) {
            Context ctx = parent.getContext(); LinearLayout h = column(ctx); h.setPadding(dp(ctx,16),dp(ctx,16),dp(ctx,16),dp(ctx,16));
            GradientDrawable hero = new GradientDrawable(GradientDrawable.Orientation.TR_BL, light() ? new int[]{panel(), background()} : new int[]{mix(panel(),CYAN,.14f),panel(),mix(background(),VIOLET,.10f)});
            hero.setCornerRadius(dp(ctx,20)); hero.setStroke(dp(ctx,1),light() ? 0x26000000 : alpha(CYAN,.22f));
            h.setBackground(hero); parent.addView(h, new LinearLayout.LayoutParams(-1,-2)); return h;
        }

        static void note(LinearLayout parent, String value) {
            // Text is cut to two lines, and tapping shows the full note in a dialog.
            Context ctx = parent.getContext(); TextView t = text(ctx, value, 11, muted()); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); t.setOnClickListener(v -> confirm(ctx).setTitle("说明").setMessage(value).setPositiveButton("知道了", null).show()); t.setLineSpacing(dp(ctx,3),1);
            t.setPadding(dp(ctx,3),dp(ctx,12),dp(ctx,3),dp(ctx,6)); parent.addView(t);
        }

        static void heroTitle(LinearLayout hero, String title, String icon) {
            Context ctx = hero.getContext(); LinearLayout row = new LinearLayout(ctx); row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView mark = new ImageView(ctx); mark.setImageDrawable(icon(icon, tint(CYAN))); mark.setPadding(dp(ctx,9),dp(ctx,9),dp(ctx,9),dp(ctx,9));
            mark.setBackground(shape(ctx, alpha(CYAN,.10f), 12, alpha(CYAN,.22f))); row.addView(mark, new LinearLayout.LayoutParams(dp(ctx,40),dp(ctx,40)));
            TextView t = text(ctx, title, 16, ink()); t.setTypeface(null, Typeface.BOLD); t.setMaxLines(2); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,-2,1); p.leftMargin = dp(ctx,12); row.addView(t,p); hero.addView(row);
        }

        static TextView pill(Context ctx, String value, int color) {
            TextView v = text(ctx, value, 10, tint(color)); v.setGravity(Gravity.CENTER); v.setPadding(dp(ctx,7),dp(ctx,3),dp(ctx,7),dp(ctx,3)); v.setTypeface(null, Typeface.BOLD);
            // The colour's own alpha is discarded. The fill uses alpha 0x14 or 0x18, and the
            // border uses 0x25.
            int base=color&0xffffff; v.setBackground(shape(ctx, (light()?0x14000000:0x18000000)|base, 20, 0x25000000|base)); return v;
        }

        static TextView button(LinearLayout parent, String label, boolean danger, Runnable action) {
            Context ctx = parent.getContext(); TextView v = text(ctx, label, 14, danger ? tint(RED) : 0xff041a1f); v.setGravity(Gravity.CENTER);
            v.setTypeface(null, Typeface.BOLD); v.setMinHeight(dp(ctx,44)); v.setPadding(dp(ctx,12),dp(ctx,10),dp(ctx,12),dp(ctx,10));
            // A 999dp radius forces a capsule for both variants, overriding the 24dp set for the
            // danger shape.
            GradientDrawable background = danger ? shape(ctx, 0x10ff7a8a, 24, 0x40ff7a8a) : new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{CYAN,VIOLET}); background.setCornerRadius(dp(ctx,999)); v.setBackground(background);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(ctx,12); parent.addView(v,p);
            v.setOnClickListener(x -> { x.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action.run(); }); return v;
        }

        static final class Surface {
            final Context c; final Dialog dialog; final LinearLayout root, header, body; final TextView right;
            Surface(Context raw, String title, String tag) {
                // sync() must run before any colour is read, because the accent-derived colours
                // are static and shared by every page.
                sync(); c = themed(raw);
                dialog = new Dialog(c, light() ? android.R.style.Theme_DeviceDefault_Light_NoActionBar : android.R.style.Theme_DeviceDefault_NoActionBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                trackPage(dialog, raw);
                root = column(c); root.setBackgroundColor(bg());
                header = new LinearLayout(c); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(c,16),0,dp(c,16),0);
                TextView back = text(c,"",18,ink()); back.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                // 仅图标的返回按钮。
                ImageView closeBtn = new ImageView(c); closeBtn.setImageDrawable(icon("返回", ink()));
                closeBtn.setPadding(dp(c,10),dp(c,10),dp(c,10),dp(c,10));
                closeBtn.setBackground(shape(c, light() ? 0x08000000 : 0x08ffffff, 24, light() ? 0x12000000 : 0x14ffffff));
                closeBtn.setContentDescription("返回");
                closeBtn.setOnClickListener(f -> dialog.dismiss());
                header.addView(closeBtn, new LinearLayout.LayoutParams(dp(c,38), dp(c,38)));
                TextView head = text(c, title, 17, ink()); head.setTypeface(null,Typeface.BOLD); head.setGravity(Gravity.CENTER); header.addView(head,new LinearLayout.LayoutParams(0,-2,1));
                // INVISIBLE rather than GONE keeps the tag's 38dp slot, so the title stays centred
                // against the 38dp back button.
                right = pill(c,tag,CYAN); right.setMinWidth(dp(c,38)); if(tag.isEmpty()) right.setVisibility(View.INVISIBLE); header.addView(right); root.addView(header, new LinearLayout.LayoutParams(-1,dp(c,56)));
                ScrollView scroll = new ScrollView(c); scroll.setFillViewport(true); scroll.setClipToPadding(false);
                // A zero height with weight 1 lets the scroll area fill everything under the 56dp
                // header.
                body = column(c); body.setPadding(dp(c,16),dp(c,8),dp(c,16),dp(c,24)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
                // Padding covers system bars, cutout and keyboard together. Insets are returned
                // unconsumed.
                root.setOnApplyWindowInsetsListener((v,i) -> { Insets t=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime()); v.setPadding(t.left,t.top,t.right,t.bottom); return i; });
                // Window flags are set after show(). Turning off decor fitting sends the raw
                // insets to the root listener, and requestApplyInsets runs it again with the new
                // flags.
                dialog.setContentView(root); dialog.show(); Window w=dialog.getWindow(); if(w!=null){w.setDecorFitsSystemWindows(false); w.setLayout(-1,-1); w.setBackgroundDrawable(new ColorDrawable(bg())); w.setStatusBarColor(bg()); w.setNavigationBarColor(bg()); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); w.getDecorView().setSystemUiVisibility(light()?0x2010:0); root.requestApplyInsets();}
            }
        }

        static final class Row extends LinearLayout {
            final FrameLayout tile; ImageView glyph; final TextView title, subtitle, badge;
            Row(LinearLayout parent, String name, String state, String time, int color, Runnable action) { this(parent,name,state,time,color,action,name); }
            Row(LinearLayout parent, String name, String state, String time, int color, Runnable action, String glyphName) {
                super(parent.getContext()); Context ctx=getContext(); setGravity(Gravity.CENTER_VERTICAL); setPadding(dp(ctx,14),dp(ctx,10),dp(ctx,14),dp(ctx,10)); setMinimumHeight(dp(ctx,60));
                // A divider goes before every row except one added to an empty parent, so each
                // group starts without a rule.
                if(parent.getChildCount()>0){View rule=new View(ctx);rule.setBackgroundColor(light() ? 0x10000000 : 0x0effffff);parent.addView(rule,new LinearLayout.LayoutParams(-1,1));}
                tile=new FrameLayout(ctx); int base=color&0xffffff; tile.setBackground(shape(ctx,0x18000000|base,11,0x28000000|base)); glyph=new ImageView(ctx); glyph.setImageDrawable(icon(glyphName,tint(color))); FrameLayout.LayoutParams gp=new FrameLayout.LayoutParams(dp(ctx,18),dp(ctx,18),Gravity.CENTER); tile.addView(glyph,gp); addView(tile,new LinearLayout.LayoutParams(dp(ctx,34),dp(ctx,34)));
                LinearLayout text=column(ctx); title=text(ctx,name,15,ink()); title.setTypeface(null,Typeface.BOLD); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); subtitle=text(ctx,state,12,muted()); subtitle.setMaxLines(2); subtitle.setEllipsize(TextUtils.TruncateAt.END); text.addView(title); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,-2); sp.topMargin=dp(ctx,4); text.addView(subtitle,sp);
                LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1); tp.setMargins(dp(ctx,11),0,dp(ctx,7),0); addView(text,tp); badge=pill(ctx,time,color); badge.setVisibility(time.isEmpty()?View.GONE:View.VISIBLE); addView(badge);
                // The chevron, ripple and click handling exist only when action is non-null. The
                // opaque mask keeps the ripple inside the row.
                if(action!=null){ImageView chev=new ImageView(ctx);chev.setImageDrawable(icon("进入",muted()));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(ctx,14),dp(ctx,14));cp.leftMargin=dp(ctx,9);addView(chev,cp);setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(CYAN,.10f)),null,shape(ctx,0xffffffff,0,0)));setOnClickListener(x->{x.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);action.run();});setFocusable(true);}
                parent.addView(this,new LinearLayout.LayoutParams(-1,-2));
            }
            /**
             * The letter is the first code point, so a surrogate pair is not split. An empty name
             * shows "?".
             */
            void avatar(Drawable image, String name) { tile.removeAllViews(); tile.setClipToOutline(true); if(image!=null){ImageView face=new ImageView(getContext());face.setImageDrawable(image);face.setScaleType(ImageView.ScaleType.CENTER_CROP);tile.addView(face,new FrameLayout.LayoutParams(-1,-1));}else{TextView letter=text(getContext(),name.isEmpty()?"?":name.substring(0,name.offsetByCodePoints(0,1)),16,ink());letter.setGravity(Gravity.CENTER);tile.addView(letter,new FrameLayout.LayoutParams(-1,-1));} tile.setContentDescription(name+"的头像"); }
            /**
             * An empty value hides the badge. The tile background is rebuilt from the new colour
             * with the same 0x18 fill and 0x28 border as the constructor.
             */
            void state(String value, int color) { badge.setText(value); badge.setTextColor(tint(color)); int base=color&0xffffff; badge.setBackground(shape(getContext(),0x18000000|base,20,0x25000000|base)); badge.setVisibility(value.isEmpty()?View.GONE:View.VISIBLE); if(glyph!=null){glyph.setColorFilter(tint(color));tile.setBackground(shape(getContext(),0x18000000|base,11,0x28000000|base));} }
        }
    }

    static final class ChatProcess implements View.OnAttachStateChangeListener {
        final WeakReference<Object> screen; final Context c; final NativeApiClient api; final String persona, name;
        final View root; final LinearLayout messages; final ScrollView scroll;
        final NativePhoneProcessSessionArchive archive; final NativePhoneProcessSession session;
        /**
         * Linked maps keep cards, handoff requests and ongoing tasks in insertion order.
         */
        final Map<String, Card> cards = new LinkedHashMap<>(); final Map<String, JSONObject> receipts = new HashMap<>(); final Map<String,JSONObject> handoffRequests=new LinkedHashMap<>(); final Map<String,JSONObject> ongoingTasks=new LinkedHashMap<>();
        /**
         * generation is the ownership token checked by alive(). It only ever increases.
         */
        int generation; boolean sendShots=true; boolean closed;
        AutoCloseable livePreview;
        LinearLayout taskComposer;TextView taskTitle;TextView taskPause;TextView taskSend;String composerTask="";boolean composerBusy;final Map<String,LinearLayout> handoffRows=new LinkedHashMap<>();final Set<String> handoffPrompted=new HashSet<>();boolean handoffOpening;AlertDialog handoffPopup;String handoffPopupTask="";
        static final int MESSAGE_TAG = 0x7f0f7a01;
        final Runnable tick = () -> poll();
        /**
         * Private fields of the chat screen are read by name, and a missing field makes
         * construction throw. The screen itself is held only weakly.
         */
        ChatProcess(Object chat) throws Exception {
            screen=new WeakReference<>(chat); c=(Context)field(chat,"context"); api=(NativeApiClient)field(chat,"api");
            rememberOverlayApi(c,api); persona=(String)field(chat,"personaId"); name=(String)field(chat,"personaName");
            root=(View)field(chat,"root"); messages=(LinearLayout)field(chat,"messages"); scroll=(ScrollView)field(chat,"scroll");
            archive=new NativePhoneProcessSessionArchive(c,api,persona); session=new NativePhoneProcessSession(persona,archive);
            session.setVisible(archive.visible()); sendShots=archive.screenshots();
        }
        /**
         * Calling this twice is harmless. If the preview class cannot be loaded or attached,
         * livePreview stays null and the next attach tries again.
         */
        void startPreview() { if(livePreview!=null) return; try { livePreview=(AutoCloseable)Class.forName("com.pelberio.mika.bridge.PhoneChatPreview").getMethod("attach", Context.class, View.class, String.class).invoke(null,c,root,persona); } catch(Exception err){ Log.w("NativePhonePages","Cannot attach live task preview",err); } }
        /**
         * Close errors are ignored, and livePreview is cleared so a later startPreview can attach
         * a new one.
         */
        void stopPreview() { if(livePreview!=null){ try{livePreview.close();}catch(Exception ignored){} livePreview=null; } }
        /**
         * The attach listener only fires on later attaches, so a root that is already attached
         * starts the preview and the first poll here.
         */
        void start() { mount(); root.addOnAttachStateChangeListener(this); if(root.isAttachedToWindow()) { startPreview(); root.post(tick); } }
        @Override public void onViewAttachedToWindow(View v) {
            if(closed) return;
            session.setVisible(archive.visible()); sendShots=archive.screenshots(); mount();
            startPreview(); // 重新附着时恢复实时预览。
            // Removing tick before posting keeps at most one poll queued when attach repeats.
            root.removeCallbacks(tick); root.post(tick);
        }
        @Override public void onViewDetachedFromWindow(View v) {
            // Bumping generation makes every callback holding the old value fail alive(), so polls
            // and loads started before detaching stop touching views. Entries are collapsed and
            // cached frame keys cleared so the next attach redraws screenshots from scratch.
            generation++; handoffOpening=false;if(handoffPopup!=null){handoffPopup.dismiss();handoffPopup=null;} root.removeCallbacks(tick); stopPreview(); for(NativePhoneProcessSession.Entry entry:session.entries()) entry.expanded=false;
            for(Card card:cards.values()){ card.frameKey=""; card.frameStatus=""; card.shots.removeAllViews(); }
        }
        /**
         * Work started under generation owner may touch views only while the process is open, no
         * detach has happened since, the root is attached and the chat screen object is still
         * reachable.
         */
        boolean alive(int owner) { return !closed && owner==generation && root.isAttachedToWindow() && screen.get()!=null; }
    }
}
