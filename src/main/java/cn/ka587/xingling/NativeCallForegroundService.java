/*
 * Keeps a call running as a foreground service with an ongoing, low-importance notification that
 * reopens NativeCallResumeActivity when tapped. keepAlive() starts the service with a camera flag
 * in the intent, and end() stops it. Both swallow runtime failures from the system, and
 * keepAlive() also logs them. Every start command rebuilds the channel and the notification and
 * declares the foreground type again, so a later keepAlive() call switches the text and type
 * between voice and video.
 */
package cn.ka587.xingling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public final class NativeCallForegroundService extends Service {
	private static final String CHANNEL = "xingling_native_calls";
	private static final int ID = 4018;

	static void keepAlive(Context context, boolean video) {
		Intent intent = new Intent(context, NativeCallForegroundService.class);
		intent.putExtra("camera", video);
		try {
			// Starting a running service delivers another onStartCommand to the same instance,
			// which is how the notification gets updated.
			context.startForegroundService(intent);
		} catch (RuntimeException error) {
			Log.w("XinglingRealtime", "Cannot start foreground call", error);
		}
	}

	static void end(Context context) {
		try { context.stopService(new Intent(context, NativeCallForegroundService.class)); }
		catch (RuntimeException ignored) {}
	}

	@Override public IBinder onBind(Intent intent) { return null; }

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a system restart, is treated as a voice call.
		boolean video = intent != null && intent.getBooleanExtra("camera", false);
		NotificationChannel channel = new NotificationChannel(CHANNEL, "语音通话", NotificationManager.IMPORTANCE_LOW);
		channel.setDescription("语音通话期间保持麦克风和摄像头工作");
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager != null) manager.createNotificationChannel(channel);
		Intent resume = new Intent(this, NativeCallResumeActivity.class);
		PendingIntent openCall = PendingIntent.getActivity(this, 0, resume, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle("星灵语音通话中")
				.setContentText(video ? "通话中 · 摄像头已开启" : "通话中 · 点击返回通话")
				.setOngoing(true);
		if (openCall != null) builder.setContentIntent(openCall);
		// From API 29 the type is declared: camera is added only when video was asked for and
		// CAMERA is granted, so a video request without permission still starts with microphone
		// only.
		if (Build.VERSION.SDK_INT >= 29) {
			int type = video && checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
					? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
					: ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
			startForeground(ID, builder.build(), type);
		} else {
			startForeground(ID, builder.build());
		}
		// Without a new start request, the system does not recreate the service after the process
		// is killed.
		return START_NOT_STICKY;
	}
}
