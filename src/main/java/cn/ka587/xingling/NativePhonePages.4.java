package cn.ka587.xingling;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import org.json.JSONObject;

/**
 * Builds the native phone-control entry for a role page by reading the page's fields by name, so
 * it only works while those field names match.
 */
public final class NativePhonePages {

    // Moves the role name next to the avatar into a row that also holds the phone control settings button.
    public static void attachRole(Object page) {
        try {
            Context context = (Context) field(page, "context");
            NativeApiClient api = (NativeApiClient) field(page, "api");
            String personaId = (String) field(page, "personaId");
            String personaName = (String) field(page, "personaName");
            ScrollView scroll = findScroll((View) field(page, "root"));
            if (scroll == null || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
            LinearLayout content = (LinearLayout) scroll.getChildAt(0);
            // The tag marks a row this method already added, so calling it again on the same page
            // adds no second row.
            View existing = content.findViewWithTag("phone_role_plugins");
            if (existing != null) return;
            View avatar = (View) field(page, "avatar");
            if (!(avatar.getParent() instanceof LinearLayout)) return;
            LinearLayout header = (LinearLayout) avatar.getParent();
            // Only children after the avatar are searched, and the first TextView found there is
            // taken as the role name.
            int nameIndex = header.indexOfChild(avatar) + 1;
            TextView name = null;
            for (int i = nameIndex; i < header.getChildCount(); i++) {
                if (header.getChildAt(i) instanceof TextView) {
                    name = (TextView) header.getChildAt(i);
                    // Remember the name's own slot so the new row can take its place in the
                    // header.
                    nameIndex = i;
                    break;
                }
            }
            // With no name after the avatar, the header is left unchanged.
            if (name == null) return;
            // A view can have only one parent, so the name must leave the header before it can be
            // added to the new row.
            header.removeView(name);
            name.setPadding(0, 0, dp(context, 8), 0);
            name.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setTag("phone_role_plugins");
            // Zero width with weight 1 lets the name fill whatever the button leaves, so a long
            // name shrinks instead of pushing the button out.
            titleRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView settings = label(context, "手机控制设置", 13);
            settings.setTextColor(Glass.tint(Glass.CYAN));
            // 48dp keeps the button a full-size touch target even though its text is only 13sp.
            settings.setMinHeight(dp(context, 48));
            settings.setGravity(Gravity.CENTER_VERTICAL);
            settings.setContentDescription("当前角色手机控制设置");
            GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{Glass.alpha(Glass.CYAN, .16f), Glass.alpha(Glass.VIOLET, .08f)});
            background.setCornerRadius(dp(context, 20));
            background.setStroke(dp(context, 1), Glass.alpha(Glass.CYAN, .30f));
            settings.setBackground(background);
            Drawable settingsIcon = icon("手机控制设置", Glass.tint(Glass.CYAN));
            // Compound drawables are drawn at their bounds, so they must be set first; 18dp sizes
            // the 24-unit grid at 0.75 of its units.
            settingsIcon.setBounds(0, 0, dp(context, 18), dp(context, 18));
            settings.setCompoundDrawablesRelative(settingsIcon, null, null, null);
            settings.setCompoundDrawablePadding(dp(context, 5));
            // Each tap opens a new page with the persona captured when the row was built.
            settings.setOnClickListener(v -> new Page(context, api, personaId, personaName, "手机控制设置").hub());
            titleRow.addView(settings, new LinearLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-1, -2);
            titleLp.topMargin = dp(context, 10);
            // Once the name is removed, nameIndex points at its old slot, so the row sits where
            // the name was.
            header.addView(titleRow, nameIndex, titleLp);
        } catch (Exception e) { Log.e("NativePhonePages", "Cannot attach role phone pages", e); }
    }

    /**
     * Looks up the connection handler by class name at run time; if the class, field or method is
     * absent, or the call throws, the error is swallowed and nothing happens.
     */
    static void acceptConnection(Context context, String deviceId, JSONObject payload) {
        try {
            Class<?> type = Class.forName("com.pelberio.mika.bridge.PhonePersonaConnection");
            // INSTANCE is a static field, so it is read with a null receiver.
            Object instance = type.getField("INSTANCE").get(null);
            type.getMethod("acceptForDevice", Context.class, String.class, JSONObject.class)
                    .invoke(instance, context, deviceId, payload);
        } catch (Exception ignored) {}
    }

    // Stroke icon drawn on a 24x24 grid, picked by keywords in its kind.
    static final class PhoneIcon extends Drawable {
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String kind;
        PhoneIcon(String kind, int color) {
            this.kind = kind;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeWidth(1.8f);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Takes x,y pairs and joins them into one open path; it needs an even count of at least
         * two values, or the index runs past the array.
         */
        void lines(Canvas c, float... v) {
            Path p = new Path();
            p.moveTo(v[0], v[1]);
            for (int i = 2; i < v.length; i += 2) p.lineTo(v[i], v[i + 1]);
            c.drawPath(p, pen);
        }
        /**
         * Branch order matters: a kind holding several keywords takes the first match, so "手机操作记忆"
         * gets the memory icon before the broader "记忆" and "手机" checks are reached.
         */
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            int save = canvas.save();
            canvas.translate(b.left, b.top);
            // Coordinates and the 1.8 stroke both scale with the bounds; at 54 px square the scale
            // is 2.25 and the stroke is about 4 px.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            String k = kind;
            // "返回" and "进入" need an exact match; every later kind matches by substring, and a kind
            // with no match draws three dots.
            if (k.equals("返回")) { lines(canvas, 15, 5, 8, 12, 15, 19); }
            else if (k.equals("进入")) { lines(canvas, 9, 6, 15, 12, 9, 18); }
            else if (k.contains("搜索")) { canvas.drawCircle(10, 10, 6, pen); lines(canvas, 15, 15, 21, 21); }
            else if (k.contains("新任务") || k.contains("新对话") || k.contains("提交") || k.contains("保存定时")) { canvas.drawRoundRect(4, 4, 20, 20, 4, 4, pen); lines(canvas, 8, 12, 16, 12); lines(canvas, 12, 8, 12, 16); }
            else if (k.contains("主人模式") || k.contains("主人")) { lines(canvas, 3, 8, 3, 18, 21, 18, 21, 8); lines(canvas, 3, 8, 8, 13, 12, 6, 16, 13, 21, 8); canvas.drawCircle(12, 11, 1.4f, pen); }
            else if (k.contains("定时") || k.contains("时间") || k.contains("闹钟")) { canvas.drawCircle(12, 12, 9, pen); lines(canvas, 12, 6.5f, 12, 12, 16, 14.5f); lines(canvas, 9, 2, 15, 2); }
            else if (k.contains("自动操作")) { lines(canvas, 3, 7, 21, 7); canvas.drawCircle(15, 7, 2, pen); lines(canvas, 3, 12, 21, 12); canvas.drawCircle(8, 12, 2, pen); lines(canvas, 3, 17, 21, 17); canvas.drawCircle(17, 17, 2, pen); }
            else if (k.contains("任务运行")) { canvas.drawCircle(12, 12, 9, pen); lines(canvas, 10, 8, 16, 12, 10, 16, 10, 8); }
            else if (k.contains("任务记录") || k.contains("记录") || k.contains("进度") || k.contains("过程")) { canvas.drawRoundRect(5, 3, 19, 21, 2, 2, pen); lines(canvas, 9, 7, 15, 7); lines(canvas, 9, 11, 15, 11); lines(canvas, 9, 15, 15, 15); lines(canvas, 2.6f, 12, 4.4f, 14, 6.6f, 10); }
            else if (k.contains("手机操作记忆")) { canvas.drawRoundRect(6, 2, 18, 22, 2.5f, 2.5f, pen); lines(canvas, 9, 6, 15, 6); lines(canvas, 9, 10, 15, 10); lines(canvas, 9, 14, 13, 14); canvas.drawCircle(12, 18, 1, pen); }
            else if (k.contains("记忆与技能") || k.contains("技能")) { lines(canvas, 4, 5, 4, 19, 12, 19, 20, 19, 20, 5, 12, 5, 4, 5); lines(canvas, 12, 5, 12, 19); lines(canvas, 16, 8, 17, 10, 19, 10.6f, 17, 11.2f, 16, 13, 15, 11.2f, 13, 10.6f, 15, 10, 16, 8); }
            else if (k.contains("记忆")) { canvas.drawRoundRect(5, 3, 19, 21, 2, 2, pen); lines(canvas, 9, 8, 15, 8); lines(canvas, 9, 12, 15, 12); lines(canvas, 9, 16, 13, 16); }
            else if (k.contains("选择连接人设") || k.contains("人设")) { canvas.drawCircle(8, 8, 3, pen); canvas.drawArc(2, 12, 14, 22, 180, 180, false, pen); canvas.drawCircle(17, 9, 2.4f, pen); canvas.drawArc(13, 14, 21, 22, 180, 160, false, pen); }
            else if (k.contains("设备与授权") || k.contains("设备")) { canvas.drawRoundRect(5, 2, 15, 20, 2, 2, pen); lines(canvas, 9, 17, 11, 17); lines(canvas, 17, 10, 21, 11.5f, 20.4f, 16, 17.6f, 18.6f, 15, 20, 13, 16, 12.4f, 11.5f, 17, 10); }
            else if (k.contains("手机控制") || k.contains("手机")) { canvas.drawRoundRect(7, 2, 17, 22, 2, 2, pen); lines(canvas, 11, 18, 13, 18); canvas.drawArc(1, 6, 6, 12, 300, 120, false, pen); canvas.drawArc(18, 6, 23, 12, 120, 120, false, pen); }
            else if (k.contains("绑定") || k.contains("连接") || k.contains("配对")) { canvas.drawOval(3, 3, 12, 14, pen); canvas.drawOval(12, 10, 21, 21, pen); lines(canvas, 8, 15, 16, 9); }
            else if (k.contains("权限") || k.contains("无障碍")) { lines(canvas, 12, 3, 20, 6, 19, 14, 16, 18, 12, 21, 8, 18, 5, 14, 4, 6, 12, 3); lines(canvas, 8, 12, 11, 15, 16, 9); }
            else if (k.contains("应用访问") || k.contains("访问")) { canvas.drawRoundRect(3, 3, 10, 10, 2, 2, pen); canvas.drawRoundRect(14, 3, 21, 10, 2, 2, pen); canvas.drawRoundRect(3, 14, 10, 21, 2, 2, pen); canvas.drawRoundRect(14, 14, 21, 21, 2, 2, pen); }
            else if (k.contains("通知")) { canvas.drawArc(6, 4, 18, 17, 180, 180, false, pen); lines(canvas, 6, 10, 6, 16, 4, 18, 20, 18, 18, 16, 18, 10); canvas.drawArc(9, 18, 15, 23, 0, 180, false, pen); }
            else if (k.contains("胶囊") || k.contains("悬浮") || k.contains("提示窗")) { canvas.drawRoundRect(2, 7, 22, 17, 5, 5, pen); canvas.drawCircle(8, 12, 1, pen); lines(canvas, 13, 12, 18, 12); }
            else if (k.contains("开发者")) { lines(canvas, 8, 5, 2, 12, 8, 19); lines(canvas, 16, 5, 22, 12, 16, 19); lines(canvas, 14, 3, 10, 21); }
            else if (k.contains("自检") || k.contains("兼容")) { canvas.drawArc(3, 4, 21, 22, 160, 220, false, pen); lines(canvas, 12, 13, 17, 8); canvas.drawCircle(12, 13, 1.2f, pen); }
            else if (k.contains("余额")) { canvas.drawRoundRect(3, 5, 21, 19, 2, 2, pen); lines(canvas, 3, 10, 21, 10); lines(canvas, 7, 15, 11, 15); }
            else if (k.contains("图片")) { canvas.drawRoundRect(3, 4, 21, 20, 2, 2, pen); canvas.drawCircle(8, 9, 1.6f, pen); lines(canvas, 3, 17, 9, 12, 13, 15, 16, 12, 21, 16); }
            else if (k.contains("视频")) { canvas.drawRoundRect(3, 6, 15, 18, 2, 2, pen); lines(canvas, 15, 10, 21, 7, 21, 17, 15, 14); }
            else if (k.contains("音乐")) { lines(canvas, 10, 17, 10, 5, 20, 3, 20, 15); canvas.drawOval(4, 15, 10, 20, pen); canvas.drawOval(14, 13, 20, 18, pen); }
            else if (k.contains("地图")) { lines(canvas, 3, 6, 9, 3, 15, 6, 21, 3, 21, 18, 15, 21, 9, 18, 3, 21, 3, 6); lines(canvas, 9, 3, 9, 18); lines(canvas, 15, 6, 15, 21); }
            else if (k.contains("天气")) { canvas.drawCircle(8, 8, 3.4f, pen); lines(canvas, 8, 2, 8, 3.4f); lines(canvas, 2, 8, 3.4f, 8); lines(canvas, 3.8f, 3.8f, 4.8f, 4.8f); canvas.drawRoundRect(7, 11, 21, 19, 4, 4, pen); }
            else if (k.contains("运动")) { canvas.drawCircle(14, 4, 2, pen); lines(canvas, 8, 11, 12, 7, 17, 11, 21, 11); lines(canvas, 12, 8, 10, 14, 16, 16, 18, 21); lines(canvas, 10, 14, 5, 20); }
            else if (k.contains("删除") || k.contains("清空")) { lines(canvas, 5, 7, 19, 7); lines(canvas, 9, 4, 15, 4); lines(canvas, 7, 7, 8, 20, 16, 20, 17, 7); lines(canvas, 10, 10, 10, 17); lines(canvas, 14, 10, 14, 17); }
            else if (k.contains("刷新")) { canvas.drawArc(4, 4, 20, 20, 40, 290, false, pen); lines(canvas, 20, 5, 20, 11, 14, 11); }
            else if (k.contains("后台")) { lines(canvas, 14, 2, 5, 14, 11, 14, 10, 22, 20, 9, 14, 9, 14, 2); }
            else if (k.contains("停止") || k.contains("暂停")) { canvas.drawRoundRect(5, 5, 19, 19, 2, 2, pen); }
            else { canvas.drawCircle(6, 12, 1.4f, pen); canvas.drawCircle(12, 12, 1.4f, pen); canvas.drawCircle(18, 12, 1.4f, pen); }
            // Undoes the translate and scale so later drawing on the same canvas is unaffected.
            canvas.restoreToCount(save);
        }
        /**
         * Alpha and filter go to the shared pen, so they apply to every stroke, and the icon is
         * redrawn.
         */
        @Override public void setAlpha(int alpha) { pen.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { pen.setColorFilter(filter); invalidateSelf(); }
        /**
         * The strokes cover only part of the bounds, so the icon is never reported as opaque.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

}
