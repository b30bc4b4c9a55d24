/*
 * Home-screen widget that shows a 216-pixel tile, which is either built from the saved album photo
 * or drawn from the active icon, and opens MainActivity when tapped. views builds the RemoteViews
 * used for updates, resizes and the pin preview. refresh and requestAdd report one of the status
 * codes to their callers. When the package is replaced, onReceive also restores other app
 * components before redrawing.
 */
package cn.ka587.xingling;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.RemoteViews;

public final class LauncherPhotoWidget extends AppWidgetProvider {
    /**
     * Status codes: UPDATED means widgets were redrawn; REQUESTED and UNCONFIRMED mean
     * requestPinAppWidget returned true or false; MANUAL means there is no manager or pinning is
     * unsupported; NOT_ADDED means none are placed.
     */
    static final int UPDATED = 1;
    static final int REQUESTED = 2;
    static final int MANUAL = 3;
    static final int UNCONFIRMED = 4;
    static final int NOT_ADDED = 5;

    private static final int SIZE = 216;

    private static ComponentName provider(Context context) {
        return new ComponentName(context, LauncherPhotoWidget.class);
    }

    static boolean added(Context context) {
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        return manager != null && manager.getAppWidgetIds(provider(context)).length != 0;
    }

    private static RemoteViews views(Context context) {
        Bitmap photo = NativeLauncherIcons.usesAlbum(context)
            ? NativeLauncherIcons.savedPhoto(context)
            : null;
        Bitmap bitmap;
        if (photo != null) {
            try {
                bitmap = NativeLauncherIcons.photoTile(photo, SIZE);
            } finally {
                // The source photo is recycled in finally whether or not photoTile succeeds, so it
                // must not be used after this point.
                photo.recycle();
            }
        } else {
            bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Drawable drawable = NativeLauncherIcons.icon(context, NativeLauncherIcons.active(context));
            drawable.setBounds(0, 0, SIZE, SIZE);
            drawable.draw(new Canvas(bitmap));
        }
        String packageName = context.getPackageName();
        // The layout is looked up by name at runtime; it must contain views with the ids
        // android.R.id.icon and android.R.id.content that are set below.
        int layout = context.getResources().getIdentifier(
            "xl_desktop_icon", "layout", packageName);
        RemoteViews views = new RemoteViews(packageName, layout);
        Intent intent = new Intent(Intent.ACTION_MAIN)
            .setClassName(packageName, packageName + ".MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Because the request code and intent are fixed, every call yields the same immutable
        // PendingIntent.
        PendingIntent launch = PendingIntent.getActivity(
            context,
            27609,
            intent,
            PendingIntent.FLAG_IMMUTABLE);
        views.setImageViewBitmap(android.R.id.icon, bitmap);
        views.setOnClickPendingIntent(android.R.id.content, launch);
        return views;
    }

    static int refresh(Context context) {
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        if (manager == null) return MANUAL;
        int[] widgets = manager.getAppWidgetIds(provider(context));
        if (widgets.length == 0) return NOT_ADDED;
        manager.updateAppWidget(widgets, views(context));
        return UPDATED;
    }

    static int requestAdd(Context context) {
        // A widget that is already placed is only redrawn, and the result comes from refresh.
        if (added(context)) return refresh(context);
        AppWidgetManager manager = context.getSystemService(AppWidgetManager.class);
        if (manager == null || !manager.isRequestPinAppWidgetSupported()) return MANUAL;
        Bundle extras = new Bundle();
        // The launcher shows these views as the preview in its pin dialog.
        extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, views(context));
        return manager.requestPinAppWidget(provider(context), extras, null)
            ? REQUESTED : UNCONFIRMED;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // An empty id array skips building views, and with it the photo decode.
        if (widgetIds.length != 0) manager.updateAppWidget(widgetIds, views(context));
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager manager,
        int widgetId,
        Bundle newOptions) {
        // Options change when a widget is resized, so the same views are pushed again.
        manager.updateAppWidget(widgetId, views(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // After an app update, the other services are restored before the widget is redrawn.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            com.pelberio.mika.bridge.PhoneLocalControl.restoreAfterUpgrade(context);
            NativeLocalWechatService.restore(context);
            refresh(context);
        }
    }
}
