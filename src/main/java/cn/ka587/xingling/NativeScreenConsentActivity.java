/*
 * Shows a disclosure dialog for a pending lease, requests the system screen-capture consent and,
 * on approval, hands the consent result and lease to the capture service started in the
 * foreground. Every path that does not reach that hand-off, such as cancelling, a denied consent,
 * a stale lease or recreation from saved state, ends the lease in onDestroy with a "not started"
 * status.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

/** Starts a one-shot MediaProjection and immediately releases ownership to the service. */
public final class NativeScreenConsentActivity extends Activity {
    /**
     * Request code used to pick out the capture result in onActivityResult.
     */
    private static final int CAPTURE = 7241;
    private String lease = "";
    private boolean handedOff;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        lease = getIntent().getStringExtra("lease");
        // Runs finish on a recreated instance (saved != null) rather than prompting twice;
        // onDestroy then ends the lease, and a null or stale id matches nothing there.
        if (lease == null || !NativeScreenCompanion.pending(lease) || saved != null) { finish(); return; }
        new AlertDialog.Builder(this).setTitle("开启屏幕陪伴")
                .setMessage("共享画面将发送给当前通话的AI服务进行识别，并按当前实时通话规则计费。跨软件陪伴请共享整个屏幕；仅共享单个应用时，AI看不到其他软件。已识别的敏感软件会自动模糊遮挡，AI无法查看；默认同时遮挡聊天软件，可在MCP插件内设置。请避开密码和私密页面。原始截图不会保存为相册文件。可随时在通话或通知栏停止共享。")
                .setNegativeButton("取消", (d, w) -> finish())
                .setPositiveButton("选择共享内容", (d, w) -> {
                    try {
                        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(
                                Context.MEDIA_PROJECTION_SERVICE);
                        // API 34 and newer request capture of the default display through a
                        // config; older versions use the plain intent.
                        Intent capture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                                : manager.createScreenCaptureIntent();
                        startActivityForResult(capture, CAPTURE);
                    } catch (RuntimeException ignored) { finish(); }
                })
                .setOnCancelListener(d -> finish()).show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CAPTURE) return;
        // The lease is checked again because it may have been stopped while the system dialog was
        // open.
        if (result == RESULT_OK && data != null && NativeScreenCompanion.pending(lease)) {
            Intent service = new Intent(this, NativeScreenCaptureService.class)
                    .putExtra("lease", lease).putExtra("result", result).putExtra("projection", data);
            try {
                startForegroundService(service);
                // Set only after startForegroundService returns without throwing; from then on the
                // service owns the lease, and onDestroy leaves it alone.
                handedOff = true;
            } catch (RuntimeException ignored) {}
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (!handedOff) NativeScreenCompanion.finish(lease, "未开启屏幕共享");
        super.onDestroy();
    }
}
